/*
 * Builds Graphviz DOT attributes for a call graph whose nodes are method signatures and whose
 * edges are endpoint pairs of them. The init block installs a label resolver that the attribute
 * function later calls for each entity's header row. Each entity's label is one HTML table made of
 * a header row, an optional row of sorted tags, and, for methods only, an owner-and-signature
 * body. Method nodes are also filled, gray for constructors and pink otherwise.
 */
package com.telralix.cat.bomxray.bone.graph

import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.bone.BoneTextifier
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle
import com.telralix.cat.bomxray.graph.export.dot.DotAttribute
import com.telralix.cat.bomxray.graph.export.dot.DotExporterFactorySupport
import com.telralix.cat.bomxray.graph.export.dot.DotHtml
import com.telralix.cat.bomxray.graph.export.dot.PolygonShape
import com.telralix.cat.bomxray.graph.export.dot.X11Color
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.EntityLabelResolver
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.Taggable
import com.telralix.cat.bomxray.graph.tag.tags
import com.telralix.cat.bomxray.skeleton.MethodSignature
import java.util.function.BiFunction
import org.springframework.stereotype.Component

@Component
class CallGraphDotExporterFactory : DotExporterFactorySupport<MethodSignature, EndpointPair<MethodSignature>>() {
    init {
        // Nodes are named "MethodSignature" and edges "CALLS". Any other entity throws
        // IllegalStateException, so the attribute function below fails for it as well.
        labelFactory = object: EntityLabelResolver<MethodSignature, EndpointPair<MethodSignature>> {
            override fun labelOf(
                graph: Graph<MethodSignature, EndpointPair<MethodSignature>>,
                entity: Any)
            : String {
                return when (entity) {
                    is MethodSignature -> "MethodSignature"
                    is EndpointPair<*> -> "CALLS"
                    else -> throw IllegalStateException("Unsupported entity: $entity")
                }
            }
        }
    }

    private val textifier = BoneTextifier()

    override var entityAttributeFactory: BiFunction<Graph<MethodSignature, EndpointPair<MethodSignature>>, Any, Map<DotAttribute, Any>> = BiFunction {
        graph, entity ->

        with(DotHtml) { mutableMapOf<DotAttribute, Any>().apply {
            put(DefaultAttribute.ID, "X")
            put(DefaultAttribute.SHAPE, PolygonShape.BOX)

            val body = mutableListOf<String>()

            when (entity) {
                is MethodSignature -> {
                    put(DefaultAttribute.STYLE, DefaultStyle.FILLED)
                    // "<init>" is the JVM name for constructors, so constructor nodes are gray and
                    // every other method is pink.
                    put(DefaultAttribute.FILLCOLOR, if (entity.name.name == "<init>") X11Color.GRAY else X11Color.PINK)
                    // The method body has two rows: the owner's name in italics, then the
                    // textifier's description in code font. Both are HTML-escaped first.
                    body += table(
                        combine(
                            tablerow(tablecell(italic(entity.owner.name.htmlsafe()))),
                            tablerow(tablecell(code(textifier.describe(entity).htmlsafe())))
                        )
                    )
                }
            }

            // Header row: the resolver's label in bold. For a NodeEntity, the entity's simple
            // class name follows in italics after a non-breaking space.
            val label = { entity: Any ->
                val label = labelFactory.labelOf(graph, entity)

                when (entity) {
                    is NodeEntity ->
                        tablerow(
                            tablecell(
                                (bold(label.htmlsafe()) + ' ' + NBSP + ' ') +
                                        italic(entity::class.java.simpleName.htmlsafe())
                            )
                        )
                    else ->
                        tablerow(
                            tablecell(
                                bold(label.htmlsafe())
                            )
                        )
                }
            }

            // Rows are combined in the order header, tags, body. EdgeEntity instances get the
            // table as XLABEL; all other entities get it as LABEL.
            put(
                when (entity) {
                    is EdgeEntity -> DefaultAttribute.XLABEL
                    else -> DefaultAttribute.LABEL
                },
                table(
                    combine(
                        label(entity),
                        tags(entity),
                        body.map { tablerow(tablecell(it)) }
                    ),
                    null, null, 0, 0, 0
                ).normalize()
            )
        }.toMap() }
    }

    /**
     * Returns an empty string when the entity is not Taggable or has no tags, so combine adds no
     * row. Otherwise, for example, two tags become one escaped row "#[t1, t2]", in the order set
     * by the comparator.
     */
    private fun tags(entity: Any): String {
        val tags = when (entity) {
            is Taggable -> entity.tags.map { it }.sortedWith(CallGraphDotExporterFactoryTagsInlinedSortedByClosure())
            else -> listOf()
        }

        return when {
            tags.isNotEmpty() -> with(DotHtml) { tablerow(tablecell(("#[" + tags.joinToString(", ") + ']').htmlsafe())) }
            else -> ""
        }
    }
}
