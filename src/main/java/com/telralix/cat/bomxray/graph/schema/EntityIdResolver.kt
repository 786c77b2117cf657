package com.telralix.cat.bomxray.graph.schema

import com.telralix.cat.bomxray.graph.Graph

/**
 * Gives each graph entity an id, the same one every time it is asked.
 */
interface EntityIdResolver<N, E> {
    /**
     * entity may be a node or an edge of graph.
     */
    fun idOf(graph: Graph<N, E>, entity: Any): String
}
