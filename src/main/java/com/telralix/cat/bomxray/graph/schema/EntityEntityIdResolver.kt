package com.telralix.cat.bomxray.graph.schema

import com.telralix.cat.bomxray.graph.Graph
import java.util.WeakHashMap

/**
 * Numbers entities in the order they are first asked for: nodes `n0`, `n1`, ..., edges `e0`, ...
 * Entities are held weakly, so a long-lived resolver does not keep exported graphs alive.
 */
class EntityEntityIdResolver<N, E> : EntityIdResolver<N, E> {
    private val ids = WeakHashMap<Any, String>()

    private var nodes = 0

    private var edges = 0

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    override fun idOf(graph: Graph<N, E>, entity: Any): String = ids.getOrPut(entity) {
        // Anything that is not a node of this graph is counted as an edge, including entities of
        // another graph.
        if (graph.containsNode(entity as N)) "n${nodes++}" else "e${edges++}"
    }
}
