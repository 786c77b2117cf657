/*
 * Renders the DOT HTML label for one graph entity as a single table row. The row holds the escaped
 * title from the factory's labelFactory in bold; for node entities, a non-breaking space and the
 * node's italic simple class name follow it.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.export.dot.DotHtml
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

internal class BoneGraphDotExporterFactoryEntityAttributeFactoryLabelClosure1x1(
    private val factory: BoneGraphDotExporterFactory,
    private val graph: Graph<NodeEntity, EdgeEntity>
) : (Any) -> String {
    override fun invoke(entity: Any): String {
        val title = factory.labelFactory.labelOf(graph, entity)
        return if (entity is NodeEntity) {
            DotHtml.tablerow(
                DotHtml.tablecell(
                    DotHtml.bold(DotHtml.htmlsafe(title)) + ' ' + DotHtml.NBSP + ' ' +
                        DotHtml.italic(DotHtml.htmlsafe(entity.javaClass.simpleName))
                )
            )
        } else {
            // Non-node entities, such as edges, get only the bold escaped title.
            DotHtml.tablerow(DotHtml.tablecell(DotHtml.bold(DotHtml.htmlsafe(title))))
        }
    }
}
