package com.telralix.cat.bomxray.graph.internal

/**
 * Schema-less describer built from `toString()`, e.g. "(a)-[r]->(b)", or "(a)-[r]-(b)" when
 * undirected.
 */
internal class StandardGraphDescriber<N, E>(directed: Boolean) : GraphDescriber<N, E> {
    /**
     * Only the part after the edge depends on direction. The dash before the edge is always
     * written, e.g. (a)-[r]-(b).
     */
    private val edgeNodeVSeparator = if (directed) "->" else "-"

    override fun describeNode(node: N) = "($node)"

    override fun describeEdge(edge: E) = "[$edge]"

    override fun describeEdge(nodeU: N, nodeV: N, edge: E) =
        "${describeNode(nodeU)}-${describeEdge(edge)}$edgeNodeVSeparator${describeNode(nodeV)}"
}
