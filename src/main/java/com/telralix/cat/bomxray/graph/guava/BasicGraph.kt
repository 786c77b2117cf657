/*
 * Exposes a Guava graph, whose edges are EndpointPair values, through the project's Graph
 * interface, and forwards most node, edge and degree queries straight to the wrapped graph,
 * returning its sets or sequences over them. Edge queries that the wrapped graph lacks, such as
 * in-edges, out-edges and connecting edges, are built from node relations through the private edge
 * helper. Queries that need an existing node or edge check it with require and throw
 * IllegalArgumentException when it is absent.
 */
package com.telralix.cat.bomxray.graph.guava

import com.google.common.collect.Sets
import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.GraphAttributesAware
import com.telralix.cat.bomxray.graph.StandardGraphAttributes

/**
 * Basic [Graph] delegating most calls to wrapped [com.google.common.graph.Graph].
 */
open class BasicGraph<N>(open val graph: com.google.common.graph.Graph<N>) : Graph<N, EndpointPair<N>>, GraphAttributesAware {
    /**
     * Attributes belong to this wrapper, not to the wrapped graph, so two wrappers around one
     * Guava graph keep separate attributes.
     */
    override val attributes = StandardGraphAttributes()

    /**
     * Always false, because an EndpointPair edge is defined only by its two nodes, so one pair can
     * stand for at most one edge.
     */
    override val allowsParallelEdges: Boolean
        get() = false

    override val isDirected: Boolean get() = graph.isDirected

    override val allowsSelfLoops: Boolean
        get() = graph.allowsSelfLoops()

    override fun nodes() = graph.nodes().asSequence()

    override fun nodeSet() = graph.nodes()

    override val nodeCount: Int
        get() = graph.nodes().size

    override fun containsNode(node: N): Boolean = node in graph.nodes()

    override fun containsNodes(endpoints: EndpointPair<N>): Boolean = endpoints.nodeU() in graph.nodes() && endpoints.nodeV() in graph.nodes()

    override fun adjacentNodes(node: N) = graph.adjacentNodes(node).asSequence()

    override fun adjacentNodeSet(node: N) = graph.adjacentNodes(node)

    override fun predecessors(node: N) = graph.predecessors(node).asSequence()

    override fun predecessorSet(node: N) = graph.predecessors(node)

    override fun successors(node: N) = graph.successors(node).asSequence()

    override fun successorSet(node: N) = graph.successors(node)

    override fun edges() = graph.edges().asSequence()

    override fun edgeSet() = graph.edges()

    override val edgeCount: Int
        get() = graph.edges().size

    override fun containsEdge(edge: EndpointPair<N>): Boolean = edge in graph.edges()

    override fun incidentEdges(node: N) = graph.incidentEdges(node).asSequence()

    override fun incidentEdgeSet(node: N) = graph.incidentEdges(node)

    /**
     * Each predecessor p gives edge(p, node); with a directed edge A to B, inEdges(B) yields
     * ordered(A, B).
     */
    override fun inEdges(node: N) = predecessors(node).map { edge(it, node) }

    override fun inEdgeSet(node: N) = inEdges(node).toSet()

    override fun outEdges(node: N) = successors(node).map { edge(node, it) }

    override fun outEdgeSet(node: N) = outEdges(node).toSet()

    override fun degree(node: N) = graph.degree(node)

    override fun inDegree(node: N) = graph.inDegree(node)

    override fun outDegree(node: N) = graph.outDegree(node)

    /**
     * An EndpointPair already carries both of its nodes, so the edge itself is returned once it is
     * known to be in the graph.
     */
    override fun incidentNodes(edge: EndpointPair<N>): EndpointPair<N> = edge.also {
        ensureEdgeExists(it)
    }

    override fun adjacentEdges(edge: EndpointPair<N>) = adjacentEdgeSet(edge).asSequence()

    /**
     * The result is a live view, not a copy. The edge itself is incident to both of its nodes and
     * is left out, as Guava's Network.adjacentEdges leaves it out.
     */
    override fun adjacentEdgeSet(edge: EndpointPair<N>): Set<EndpointPair<N>> = Sets.difference(
        Sets.union(
            graph.incidentEdges(edge.nodeU()),
            graph.incidentEdges(edge.nodeV())
        ),
        setOf(edge)
    )

    /**
     * Unknown nodes throw here rather than giving an empty result, and the result holds at most
     * one edge.
     */
    override fun edgesConnecting(nodeU: N, nodeV: N): Sequence<EndpointPair<N>> {
        ensureNodeExists(nodeU)
        ensureNodeExists(nodeV)

        // The edge is built with the graph's own direction, so the membership test compares like
        // with like.
        val edge = edge(nodeU, nodeV)
        return if (edge in edges()) sequenceOf(edge) else emptySequence()
    }

    override fun edgesConnectingSet(nodeU: N, nodeV: N) = edgesConnecting(nodeU, nodeV).toSet()

    override fun edgesConnecting(endpoints: EndpointPair<N>) = edgesConnecting(endpoints.nodeU(), endpoints.nodeV())

    override fun edgesConnectingSet(endpoints: EndpointPair<N>) = edgesConnecting(endpoints).toSet()

    override fun edgeConnectingOrNull(nodeU: N, nodeV: N): EndpointPair<N>? = edgesConnecting(nodeU, nodeV).firstOrNull()

    override fun edgeConnectingOrNull(endpoints: EndpointPair<N>): EndpointPair<N>? = edgeConnectingOrNull(
        endpoints.nodeU(),
        endpoints.nodeV()
    )

    /**
     * Unlike edgesConnecting, this goes straight to the wrapped graph without first checking that
     * the nodes exist.
     */
    override fun hasEdgeConnecting(nodeU: N, nodeV: N): Boolean = graph.hasEdgeConnecting(nodeU, nodeV)

    override fun hasEdgeConnecting(endpoints: EndpointPair<N>): Boolean = graph.hasEdgeConnecting(endpoints)

    private fun ensureNodeExists(node: N) {
        require(node in graph.nodes()) { "Node $node is not an element of this graph" }
    }

    private fun ensureEdgeExists(edge: EndpointPair<N>) {
        require(edge in graph.edges()) { "Edge $edge is not an element of this graph" }
    }

    /**
     * Building ordered pairs for directed graphs and unordered pairs otherwise keeps built edges
     * equal to the ones the wrapped graph reports.
     */
    private fun edge(nodeU: N, nodeV: N): EndpointPair<N> = if (graph.isDirected) {
        EndpointPair.ordered(nodeU, nodeV)
    } else {
        EndpointPair.unordered(nodeU, nodeV)
    }
}
