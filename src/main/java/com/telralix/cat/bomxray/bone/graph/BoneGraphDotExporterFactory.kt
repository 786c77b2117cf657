/*
 * Builds the Graphviz DOT attributes used to draw a bone graph, one attribute map per node or edge
 * entity. The single `entityAttributeFactory` takes a graph and an entity and picks a runtime-type
 * branch that sets shape, style, colour and a list of HTML body fragments. It then wraps a label
 * from a helper closure, a tags row and those fragments into one borderless HTML table. Node kinds
 * get boxes, ovals or notes with distinct fill colours, while the edge kinds `TypeOf`, `Meta`,
 * `Scope` and `Contains` only get dashed lines and arrow settings. One `BoneTextifier` is shared
 * by the direct `describe` calls and by the statement printer.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.BoneTextifier
import com.telralix.cat.bomxray.bone.BonesPrinter
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.bone.value.ExceptionValue
import com.telralix.cat.bomxray.bone.value.NullValue
import com.telralix.cat.bomxray.bone.value.ReferenceValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.export.dot.DefaultArrow.DIAMOND
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.ARROWTAIL
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.DIR
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.FILLCOLOR
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.ID
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.LABEL
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.SHAPE
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.STYLE
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.XLABEL
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle.BOLD
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle.DASHED
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle.FILLED
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle.ROUNDED
import com.telralix.cat.bomxray.graph.export.dot.DotAttribute
import com.telralix.cat.bomxray.graph.export.dot.DotDirType.BACK
import com.telralix.cat.bomxray.graph.export.dot.DotDirType.NONE
import com.telralix.cat.bomxray.graph.export.dot.DotExporterFactorySupport
import com.telralix.cat.bomxray.graph.export.dot.DotHtml.Align.LEFT
import com.telralix.cat.bomxray.graph.export.dot.DotHtml.code
import com.telralix.cat.bomxray.graph.export.dot.DotHtml.combine
import com.telralix.cat.bomxray.graph.export.dot.DotHtml.htmlsafe
import com.telralix.cat.bomxray.graph.export.dot.DotHtml.italic
import com.telralix.cat.bomxray.graph.export.dot.DotHtml.normalize
import com.telralix.cat.bomxray.graph.export.dot.DotHtml.table
import com.telralix.cat.bomxray.graph.export.dot.DotHtml.tablecell
import com.telralix.cat.bomxray.graph.export.dot.DotHtml.tablerow
import com.telralix.cat.bomxray.graph.export.dot.PolygonShape.BOX
import com.telralix.cat.bomxray.graph.export.dot.PolygonShape.NOTE
import com.telralix.cat.bomxray.graph.export.dot.PolygonShape.OVAL
import com.telralix.cat.bomxray.graph.export.dot.X11Color.DARKGOLDENROD1
import com.telralix.cat.bomxray.graph.export.dot.X11Color.DARKORANGE
import com.telralix.cat.bomxray.graph.export.dot.X11Color.GRAY95
import com.telralix.cat.bomxray.graph.export.dot.X11Color.LIGHTGOLDENROD1
import com.telralix.cat.bomxray.graph.export.dot.X11Color.LIGHTSKYBLUE
import com.telralix.cat.bomxray.graph.export.dot.X11Color.LIGHTSKYBLUE1
import com.telralix.cat.bomxray.graph.export.dot.X11Color.LIGHTSTEELBLUE
import com.telralix.cat.bomxray.graph.export.dot.X11Color.PALEGREEN
import com.telralix.cat.bomxray.graph.export.dot.X11Color.PINK
import com.telralix.cat.bomxray.graph.export.dot.X11Color.PLUM
import com.telralix.cat.bomxray.graph.export.dot.X11Color.TURQUOISE
import com.telralix.cat.bomxray.graph.export.dot.X11Color.TURQUOISE3
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.Taggable
import com.telralix.cat.bomxray.graph.tag.tags
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodParameter
import com.telralix.cat.bomxray.skeleton.MethodReturn
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.type.Type

import java.util.function.BiFunction

import org.springframework.stereotype.Component

/**
 * Registered as a Spring component, so one shared instance serves every export and its textifier
 * and printer are reused across calls.
 */
@Component
class BoneGraphDotExporterFactory : DotExporterFactorySupport<NodeEntity, EdgeEntity>() {
    /**
     * Turns types, literals, expressions and signatures into the display text used throughout the
     * label bodies.
     */
    private val textifier = BoneTextifier()
    /**
     * Locations are left out and the code prefix is emptied, so a rendered statement holds only
     * its code text, which is then split into table rows.
     */
    private val printer = BonesPrinter(textifier).also {
        it.includeLocations = false
        it.codePrefix = ""
    }

    /**
     * Always sets `ID`, `SHAPE` and either `LABEL` or `XLABEL`; the `when` below fills in the rest
     * by entity type.
     */
    override var entityAttributeFactory: BiFunction<Graph<NodeEntity, EdgeEntity>, Any, Map<DotAttribute, Any>> = BiFunction { graph, entity ->
        val attrs = mutableMapOf<DotAttribute, Any>()
        // `idFactory` comes from the support base class, so node and edge identifiers follow
        // whatever scheme it defines for this graph.
        attrs[ID] = idFactory.idOf(graph, entity)
        // Default shape; only labels and locations replace it below.
        attrs[SHAPE] = BOX

        // Each string added here becomes its own table row at the bottom of the label, after the
        // closure label and tags.
        val body: MutableList<String> = mutableListOf()

        // Kotlin takes only the first branch whose type matches, so if an entity fits several
        // types, branch order decides its look, and specific cases must stay above broad ones such
        // as `BoneValue`. There is no `else`, so an unmatched entity keeps only the id, box shape
        // and label.
        when (entity) {
            is BoneMethod -> {
                // `and` merges two styles into one `STYLE` value, giving a rounded, filled box.
                attrs[STYLE] = ROUNDED and FILLED
                attrs[FILLCOLOR] = PLUM

                body.add(
                    table(combine(
                        tablerow(tablecell(italic(htmlsafe(textifier.describe(entity.declaringClass))))),
                        tablerow(tablecell(code(htmlsafe(entity.name + entity.descriptor))))
                    ))
                )
            }
            is BoneLabel -> {
                attrs[SHAPE] = OVAL
                // Sentinel labels are drawn bold so they stand out from ordinary labels of the
                // same colour.
                attrs[STYLE] = if (entity is SentinelLabel) {
                    FILLED and BOLD
                } else {
                    FILLED
                }
                attrs[FILLCOLOR] = PALEGREEN

                body.add(code(htmlsafe(entity)))
            }
            is BoneLocation -> {
                attrs[SHAPE] = NOTE
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = GRAY95

                // A location node shows only its line number, e.g. a line of 42 gives the text
                // "line: 42".
                body.add(htmlsafe("line: ${entity.line}"))
            }
            is BoneStatement -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = LIGHTGOLDENROD1

                // `trim` drops leading and trailing blank lines so no empty rows appear; a
                // statement that prints as two lines becomes two left-aligned rows in one
                // code-styled table.
                val sequence = printer.renderStatement(entity).trim()
                val lines = sequence.split("\n")

                body.add(code(
                    table(combine(
                        lines.map {
                            tablerow(tablecell(htmlsafe(it), align = LEFT))
                        }
                    ))
                ))
            }
            is NullValue -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = LIGHTSTEELBLUE

                // A null value has no data of its own, so a fixed `%null` text stands in for it.
                body.add(
                    code(htmlsafe("%null"))
                )
            }
            is ConstantValue -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = LIGHTSTEELBLUE

                // Shows the literal and its type joined by " : ".
                body.add(
                    code(htmlsafe(textifier.describe(entity.literal) + " : " + textifier.describe(entity.type)))
                )
            }
            is ReferenceValue -> {
                // No `FILLCOLOR` is set here, so the fill falls back to the renderer's default.
                attrs[STYLE] = FILLED

                body.add(
                    code(htmlsafe(entity.type.name))
                )
            }
            is BoneVariable -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = LIGHTSKYBLUE1

                // Same text as `LocalVariableMetadata` below; only the fill colour tells the two
                // apart.
                body.add(
                    code(htmlsafe(entity.name  + " : " + textifier.describe(entity.type)))
                )
            }
            is LocalVariableMetadata -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = TURQUOISE

                body.add(
                    code(htmlsafe(entity.name  + " : " + textifier.describe(entity.type)))
                )
            }
            is BoneExceptionHandler -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = DARKGOLDENROD1

                body.add(
                    code(htmlsafe(entity.type.name))
                )
            }
            is BoneExpression -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = LIGHTSKYBLUE

                // The expression is shown with its type after " : ", in the same form as
                // constants.
                body.add(
                    code(htmlsafe(textifier.describe(entity) + " : " + textifier.describe(entity.type)))
                )
            }
            is ExceptionValue -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = DARKORANGE

                body.add(
                    code(htmlsafe(textifier.describe(entity.type)))
                )
            }
            is BoneValue -> {
                // Catch-all for values not matched above; the entity itself is passed to
                // `htmlsafe` and no fill colour is set.
                attrs[STYLE] = FILLED

                body.add(htmlsafe(entity))
            }
            is Type -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = TURQUOISE3

                body.add(
                    code(htmlsafe(textifier.describe(entity)))
                )
            }
            is FieldSignature -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = PINK

                // Two rows: the owning type's name in italics, then the field name and type joined
                // by ": " (without a leading space, unlike the other kinds).
                body.add(
                    table(combine(
                        tablerow(tablecell(italic(htmlsafe(entity.owner.name)))),
                        tablerow(tablecell(code(htmlsafe(textifier.describe(entity.name) + ": " + textifier.describe(entity.descriptor.type)))))
                    ))
                )
            }
            is MethodSignature -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = PINK

                // Mirrors the field layout, with the whole signature described on the second row.
                body.add(
                    table(combine(
                        tablerow(tablecell(italic(htmlsafe(entity.owner.name)))),
                        tablerow(tablecell(code(htmlsafe(textifier.describe(entity)))))
                    ))
                )
            }
            is MethodParameter -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = PINK

                body.add(
                    code(htmlsafe(textifier.describe(entity.type)))
                )
            }
            is MethodReturn -> {
                attrs[STYLE] = FILLED
                attrs[FILLCOLOR] = PINK

                body.add(
                    code(htmlsafe(textifier.describe(entity.type)))
                )
            }
            is TypeOf -> {
                // `TypeOf` and `Meta` edges are dashed and drawn without arrowheads, since `DIR`
                // is `NONE`.
                attrs[STYLE] = DASHED
                attrs[DIR] = NONE
            }
            is Meta -> {
                attrs[STYLE] = DASHED
                attrs[DIR] = NONE
            }
            is Scope -> {
                // With `DIR` set to `BACK`, the only arrowhead is drawn at the tail, which here is
                // an open diamond on the source node.
                attrs[STYLE] = DASHED
                attrs[DIR] = BACK
                attrs[ARROWTAIL] = DIAMOND.open()
            }
            is Contains -> {
                attrs[STYLE] = DASHED
                attrs[DIR] = BACK
                attrs[ARROWTAIL] = DIAMOND.open()
            }
        }

        // A new closure object is built for each entity, given this factory and the graph; its
        // result becomes the first part of the combined label.
        val label = BoneGraphDotExporterFactoryEntityAttributeFactoryLabelClosure1x1(this, graph).invoke(entity)
        // edges carry their label outside the line
        val labelKey = if (entity is EdgeEntity) XLABEL else LABEL

        // Order inside the table is closure label, then tags row, then body rows; `border`,
        // `cellborder` and `cellspacing` set to 0 make the table invisible, so only its content
        // shows.
        attrs[labelKey] = normalize(
            table(combine(
                label,
                tags(entity),
                body.map { tablerow(tablecell(it)) }
            ), border = 0, cellborder = 0, cellspacing = 0)
        )
        // Returns a read-only copy, so later changes to the working map cannot reach the caller.
        attrs.toMap()
    }

    /**
     * Builds the optional tags row; entities that are not `Taggable`, or have no tags, give an
     * empty string, which adds no row to the label.
     */
    private fun tags(entity: Any): String {
        // Tags are sorted by their string form, so the same tag set always prints in the same
        // order whatever order it was stored in.
        val tags = if (entity is Taggable) entity.tags.map { it }.sortedBy { it.toString() } else emptyList()
        return if (tags.isNotEmpty()) {
            // For example, tags `b` and `a` give a single cell reading "#[a, b]".
            tablerow(
                tablecell(
                    htmlsafe("#[${tags.joinToString(", ")}]")
                )
            )
        } else {
            ""
        }
    }
}
