/*
 * Builds Graphviz DOT attributes for the nodes and edges of a class hierarchy graph, choosing
 * shape, fill colour, line style and an HTML-like label from each entity's runtime type. The
 * exporter calls entityAttributeFactory with the graph and one entity. It fills a mutable
 * attribute map, gathers body lines for that entity kind, then wraps a title row and the body rows
 * in a borderless table. The table is stored under XLABEL for edges and LABEL for everything else.
 * The private tags helper renders a taggable entity's tags as one sorted row, which appears only
 * inside SkeletonClass labels.
 */
package com.telralix.cat.bomxray.workspace.hierarchy

import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.Extends
import com.telralix.cat.bomxray.bone.graph.Implements
import com.telralix.cat.bomxray.bone.graph.MemberOf
import com.telralix.cat.bomxray.bone.graph.NamespaceOf
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.export.dot.DefaultArrow
import com.telralix.cat.bomxray.graph.export.dot.DefaultAttribute
import com.telralix.cat.bomxray.graph.export.dot.DefaultStyle
import com.telralix.cat.bomxray.graph.export.dot.DotAttribute
import com.telralix.cat.bomxray.graph.export.dot.DotDirType
import com.telralix.cat.bomxray.graph.export.dot.DotExporterFactorySupport
import com.telralix.cat.bomxray.graph.export.dot.DotHtml
import com.telralix.cat.bomxray.graph.export.dot.PolygonShape
import com.telralix.cat.bomxray.graph.export.dot.X11Color
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.Taggable
import com.telralix.cat.bomxray.graph.tag.tags
import com.telralix.cat.bomxray.skeleton.PhantomClass
import com.telralix.cat.bomxray.skeleton.PhantomField
import com.telralix.cat.bomxray.skeleton.PhantomMethod
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.SkeletonField
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.skeleton.SyntheticClass
import com.telralix.cat.bomxray.workspace.container.PhantomContainer
import com.telralix.cat.bomxray.workspace.container.SkeletonContainer
import java.util.function.BiFunction
import org.springframework.stereotype.Component

/**
 * Spring component scanning registers this factory as a bean.
 */
@Component
class ClassHierarchyGraphDotExporterFactory : DotExporterFactorySupport<NodeEntity, EdgeEntity>() {

    /**
     * Each call builds a new map, so no state is shared between entities or graphs. Ids and titles
     * come from the idFactory and labelFactory inherited from DotExporterFactorySupport.
     */
    override var entityAttributeFactory: BiFunction<Graph<NodeEntity, EdgeEntity>, Any, Map<DotAttribute, Any>> =
        BiFunction { graph, entity ->
            with(DotHtml) {
                val attrs = mutableMapOf<DotAttribute, Any>()
                // The id is derived from both the graph and the entity, so the same entity can get
                // different ids in different graphs.
                attrs[DefaultAttribute.ID] = idFactory.idOf(graph, entity)
                // BOX is set before the type switch and applies to every entity, edges included.
                attrs[DefaultAttribute.SHAPE] = PolygonShape.BOX

                // Holds escaped HTML fragments; each one later becomes its own table row and cell.
                val body = mutableListOf<String>()

                // The first matching branch wins, so branch order decides which style an entity
                // gets when it matches several types. An entity that matches no branch keeps only
                // ID, SHAPE and a label with an empty body.
                when (entity) {
                    is PhantomClass -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                        attrs[DefaultAttribute.FILLCOLOR] = X11Color.MEDIUMPURPLE3
                        body.add(entity.name.name.htmlsafe())
                    }

                    is SyntheticClass -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                        attrs[DefaultAttribute.FILLCOLOR] = X11Color.MEDIUMPURPLE2
                        body.add(entity.name.name.htmlsafe())
                    }

                    is SkeletonClass -> {
                        // For "com.acme.Foo", classStr is "Foo" and artifactStr is "com.acme".
                        // With no dot, both calls return the whole name, so both rows show the
                        // same text.
                        val classStr = entity.name.name.substringAfterLast('.')
                        val artifactStr = entity.name.name.substringBeforeLast('.')
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                        attrs[DefaultAttribute.FILLCOLOR] = X11Color.MEDIUMPURPLE1
                        // The body is one nested table: a class-name row, then a tags row (empty
                        // when there are no tags), then the qualifier row.
                        body.add(
                            table(
                                combine(
                                    combine(
                                        tablerow(tablecell(code(classStr.htmlsafe()))),
                                        tags(entity),
                                        tablerow(tablecell(code(artifactStr.htmlsafe()))),
                                    )
                                )
                            )
                        )

                    }

                    is NamespaceNode -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                        attrs[DefaultAttribute.FILLCOLOR] = X11Color.PALEVIOLETRED1
                        // For "org.acme.util", pkg is "util" and prefix is "org.acme". A name
                        // without a dot yields the full name in both rows.
                        val pkg = entity.name.substringAfterLast('.')
                        val prefix = entity.name.substringBeforeLast('.')
                        body.add(pkg.htmlsafe())
                        body.add(prefix.htmlsafe())
                    }

                    is PhantomField -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                        attrs[DefaultAttribute.FILLCOLOR] = X11Color.LIGHTPINK
                        body.add(entity.name.name.htmlsafe())
                    }

                    is PhantomMethod -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                        attrs[DefaultAttribute.FILLCOLOR] = X11Color.LIGHTPINK
                        body.add(entity.name.name.htmlsafe())
                    }

                    is SkeletonField -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                        attrs[DefaultAttribute.FILLCOLOR] = X11Color.PINK
                        body.add(entity.name.name.htmlsafe())
                    }

                    is SkeletonMethod -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                        attrs[DefaultAttribute.FILLCOLOR] = X11Color.PINK
                        body.add(entity.name.name.htmlsafe())
                    }

                    is PhantomContainer -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                        attrs[DefaultAttribute.FILLCOLOR] = X11Color.ORANGE1
                        // The body is the fixed text "Unknown", because no identifying value is
                        // shown for this kind.
                        body.add("Unknown".htmlsafe())

                    }

                    is SkeletonContainer -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                        attrs[DefaultAttribute.FILLCOLOR] = X11Color.ORANGE
                        // The id and coordinates are interpolated through their string form, then
                        // escaped.
                        body.add("ID: ${entity.id}".htmlsafe())
                        body.add("PackageURL: ${entity.coordinates}".htmlsafe())

                    }

                    is SkeletonAnnotation -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.FILLED
                        attrs[DefaultAttribute.FILLCOLOR] = X11Color.CADETBLUE
                        body.add("AnnotationName: ${entity.name.name}".htmlsafe())
                        // With null values, only the name row appears. Otherwise each entry adds
                        // one "key : value" row, in the map's iteration order.
                        entity.values?.forEach {
                            body.add("${it.key} : ${it.value}".htmlsafe())
                        }
                    }

                    is Extends -> {
                        // All five edge kinds below share the same look: dashed line, forward
                        // direction and an open-diamond arrowtail.
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.DASHED
                        attrs[DefaultAttribute.DIR] = DotDirType.FORWARD
                        attrs[DefaultAttribute.ARROWTAIL] = DefaultArrow.DIAMOND.open()
                    }

                    is Implements -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.DASHED
                        attrs[DefaultAttribute.DIR] = DotDirType.FORWARD
                        attrs[DefaultAttribute.ARROWTAIL] = DefaultArrow.DIAMOND.open()
                    }

                    is NamespaceOf -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.DASHED
                        attrs[DefaultAttribute.DIR] = DotDirType.FORWARD
                        attrs[DefaultAttribute.ARROWTAIL] = DefaultArrow.DIAMOND.open()
                    }

                    is Contains -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.DASHED
                        attrs[DefaultAttribute.DIR] = DotDirType.FORWARD
                        attrs[DefaultAttribute.ARROWTAIL] = DefaultArrow.DIAMOND.open()
                    }

                    is MemberOf -> {
                        attrs[DefaultAttribute.STYLE] = DefaultStyle.DASHED
                        attrs[DefaultAttribute.DIR] = DotDirType.FORWARD
                        attrs[DefaultAttribute.ARROWTAIL] = DefaultArrow.DIAMOND.open()
                    }
                }


                // The parameter shadows the outer entity. A NodeEntity gets its bold title
                // followed by a non-breaking space and its simple class name in italics. Anything
                // else gets only the bold title.
                val label: (Any) -> String = { entity ->
                    val title = labelFactory.labelOf(graph, entity)
                    when (entity) {
                        is NodeEntity -> tablerow(
                            tablecell(
                                "${bold(title.htmlsafe())} $NBSP ${italic(entity.javaClass.simpleName.htmlsafe())}"
                            )
                        )

                        else -> tablerow(tablecell(bold(title.htmlsafe())))
                    }
                }

                // Edges carry their label as XLABEL, which Graphviz places beside the edge; all
                // other entities use LABEL.
                val labelKey = when (entity) {
                    is EdgeEntity -> DefaultAttribute.XLABEL
                    else -> DefaultAttribute.LABEL
                }

                // The first row is the title, followed by one row per body entry. For a
                // SkeletonField named "count", this gives the title row and then a "count" row.
                attrs[labelKey] = table(
                    combine(
                        label(entity),
                        body.map { tablerow(tablecell(it)) }
                    ),
                    border = 0,
                    cellborder = 0,
                    cellpadding = 0,
                ).normalize()

                // toMap returns a read-only copy of the collected attributes.
                return@BiFunction attrs.toMap()
            }
        }

    /**
     * Returns "" for a non-Taggable entity or one with no tags. For tags a and b, it returns one
     * row with the text "#[a, b]", ordered by the given comparator.
     */
    private fun tags(entity: Any): String {
        val tags = when (entity) {
            is Taggable -> entity.tags.sortedWith(ClassHierarchyGraphDotExporterFactoryTagsInlinedSortedByClosure())
            else -> return ""
        }
        // The non-empty check runs after sorting; an empty list falls through to the "" default.
        return tags.takeIf { it.isNotEmpty() }?.let {
            with(DotHtml) { tablerow(tablecell("#[${tags.joinToString(", ")}]".htmlsafe())) }
        } ?: ""
    }
}
