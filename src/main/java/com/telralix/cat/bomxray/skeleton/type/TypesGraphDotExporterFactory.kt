/*
 * Supplies the DOT attribute map for each node and edge of a type graph. Every entity gets an id
 * and a box shape. Nodes that are types also get a filled style, a fill colour chosen by their
 * kind and tags, and an escaped name row. Each entity then gets one borderless HTML table made of
 * a primary label row, a sorted tags row when there are tags, and the name rows. For nodes, the
 * primary label is the label plus the class simple name. Edges put that table in XLABEL, placed
 * beside the line, while nodes use LABEL.
 */
package com.telralix.cat.bomxray.skeleton.type

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.FILLCOLOR
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.ID
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.LABEL
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.SHAPE
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.STYLE
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute.XLABEL
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle.FILLED
import com.telralix.cat.bomxray.graph.export.dot.DotAttribute
import com.telralix.cat.bomxray.graph.export.dot.DotExporterFactorySupport
import com.telralix.cat.bomxray.graph.export.dot.DotHtml
import com.telralix.cat.bomxray.graph.export.dot.PolygonShape.BOX
import com.telralix.cat.bomxray.graph.export.dot.PostScriptFont
import com.telralix.cat.bomxray.graph.export.dot.X11Color.CYAN
import com.telralix.cat.bomxray.graph.export.dot.X11Color.LIGHTGRAY
import com.telralix.cat.bomxray.graph.export.dot.X11Color.LIGHTSKYBLUE
import com.telralix.cat.bomxray.graph.export.dot.X11Color.LIGHTSTEELBLUE
import com.telralix.cat.bomxray.graph.export.dot.X11Color.PLUM
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.Taggable
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.tag.tags
import org.springframework.stereotype.Component
import java.util.function.BiFunction

/**
 * Configured to decorate nodes and edges with visual cues useful when inspecting and develop type system problems.
 */
@Component
class TypesGraphDotExporterFactory
    : DotExporterFactorySupport<Type,EdgeEntity>()
{
    // Called with the graph and one entity; the LinkedHashMap keeps attributes in insertion order,
    // and toMap keeps that order in the returned copy.
    override var entityAttributeFactory: BiFunction<Graph<Type,EdgeEntity>,Any,Map<DotAttribute,Any>> = BiFunction { graph, entity ->
        LinkedHashMap<DotAttribute,Any>().apply {

            // The id comes from the inherited idFactory for this graph and entity and is the first
            // attribute written.
            put(ID, idFactory.idOf(graph, entity))

            // Every entity, node or edge alike, is given the box shape.
            put(SHAPE, BOX)

            // Node specific attributes.
            val html = mutableListOf<String>()
            // when takes the first matching branch, so the specific kinds must stay above the
            // catch-all Type branch; an entity matching no branch gets no style or fill, and its
            // html list stays empty.
            when (entity) {

                is NullType -> {
                    // Null and unit types share the same grey fill, so only their labels tell them
                    // apart.
                    put(STYLE, FILLED)
                    put(FILLCOLOR, LIGHTGRAY)

                    // The name is escaped with htmlsafe before it is wrapped in the font tag,
                    // because it goes into an HTML-like label.
                    html.add(DotHtml.font(PostScriptFont.COURIER, text = DotHtml.htmlsafe(entity.name)))
                }

                is UnitType -> {
                    put(STYLE, FILLED)
                    put(FILLCOLOR, LIGHTGRAY)

                    html.add(DotHtml.font(PostScriptFont.COURIER, text = DotHtml.htmlsafe(entity.name)))
                }

                is ClassType -> {
                    put(STYLE, FILLED)
                    put(FILLCOLOR,
                        when {
                            // ANY is tested first, so a class tagged both ANY and CANARY is filled
                            // CYAN, not PLUM.
                            entity.hasTag(TypeTags.ANY)    -> CYAN
                            entity.hasTag(TypeTags.CANARY) -> PLUM
                            else -> LIGHTSTEELBLUE
                        }
                    )

                    html.add(DotHtml.font(PostScriptFont.COURIER, text = DotHtml.htmlsafe(entity.name)))
                }

                is Type -> {
                    put(STYLE, FILLED)
                    put(FILLCOLOR,
                        when {
                            // For other types only CANARY changes the colour; an ANY tag leaves
                            // them LIGHTSKYBLUE.
                            entity.hasTag(TypeTags.CANARY) -> PLUM
                            else -> LIGHTSKYBLUE
                        }
                    )

                    html.add(DotHtml.font(PostScriptFont.COURIER, text = DotHtml.htmlsafe(entity.name)))
                }
            }

            // Add common node/edge label.
            val label: (Any) -> String = { e ->
                val v = labelFactory.labelOf(graph, e)
                if (e is NodeEntity) {
                    // Primary label
                    DotHtml.tablerow(
                        DotHtml.tablecell(
                            "${DotHtml.bold(DotHtml.htmlsafe(v))} ${DotHtml.NBSP} ${DotHtml.italic(DotHtml.htmlsafe(e::class.java.simpleName))}"
                        )
                    )
                } else {
                    // Primary label
                    DotHtml.tablerow(
                        DotHtml.tablecell(
                            DotHtml.bold(DotHtml.htmlsafe(v))
                        )
                    )
                }
            }

            // Edges carry the label as external label; content is combined into a normalized table
            put(if (entity is EdgeEntity) { XLABEL } else { LABEL },
                DotHtml.normalize(DotHtml.table(
                    DotHtml.combine(label(entity), tags(entity), html.map { DotHtml.tablerow(DotHtml.tablecell(it)) }),
                    border = 0, cellborder = 0, cellspacing = 0
                ))
            )
        }.toMap()
    }

    //
    // Support
    //

    private fun tags(entity: Any): String {
        // Tags are sorted by their string form so the row comes out in a stable order; for
        // example, tags B and A give #[A, B]. Entities that are not Taggable, or that have no
        // tags, yield an empty string instead of a row.
        return (if (entity is Taggable) entity.tags.sortedBy { it.toString() } else listOf())
            .takeIf { it.isNotEmpty() }
            ?.let { tags ->
                DotHtml.tablerow(DotHtml.tablecell(DotHtml.htmlsafe("#[" + tags.joinToString(", ") + "]")))
            }
            ?: ""
    }
}
