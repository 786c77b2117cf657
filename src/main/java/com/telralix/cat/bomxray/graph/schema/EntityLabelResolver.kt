package com.telralix.cat.bomxray.graph.schema

import com.telralix.cat.bomxray.graph.Graph

/**
 * Gives the label text of a graph entity.
 */
interface EntityLabelResolver<N, E> {
    /**
     * entity may be a node or an edge of graph.
     */
    fun labelOf(graph: Graph<N, E>, entity: Any): String
}
