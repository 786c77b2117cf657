/*
 * Presents a project Graph as a Guava graph by passing nodes and neighbour sets through from the
 * wrapped graph, while Guava's AbstractGraph derives edges and degrees from them.
 */
package com.telralix.cat.bomxray.graph.guava

import com.google.common.graph.AbstractGraph
import com.google.common.graph.ElementOrder
import com.telralix.cat.bomxray.graph.Graph

/**
 * Adapts [Graph] as GGraph.
 */
internal class GraphAsGGraph<N, E>(private val graph: Graph<N, E>) : AbstractGraph<N>() {
    override fun isDirected(): Boolean = graph.isDirected

    override fun allowsSelfLoops(): Boolean = graph.allowsSelfLoops

    /**
     * Both orders are reported as unordered, so no ordering of the returned sets is promised.
     */
    override fun nodeOrder(): ElementOrder<N> = ElementOrder.unordered()

    override fun incidentEdgeOrder(): ElementOrder<N> = ElementOrder.unordered()

    override fun nodes(): Set<N> = graph.nodeSet()

    override fun successors(node: N): Set<N> = graph.successorSet(node)

    override fun predecessors(node: N): Set<N> = graph.predecessorSet(node)

    override fun adjacentNodes(node: N): Set<N> = graph.adjacentNodeSet(node)
}
