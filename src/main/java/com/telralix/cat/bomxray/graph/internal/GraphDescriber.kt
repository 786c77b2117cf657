package com.telralix.cat.bomxray.graph.internal

/**
 * Renders nodes and edges as short text for log lines.
 */
internal interface GraphDescriber<N, E> {
    fun describeNode(node: N): String

    fun describeEdge(edge: E): String

    /**
     * Variant that also renders both endpoints around the edge.
     */
    fun describeEdge(nodeU: N, nodeV: N, edge: E): String
}
