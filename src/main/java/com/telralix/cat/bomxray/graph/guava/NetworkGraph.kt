/*
 * Makes a Guava Network usable wherever this program expects its own Graph type, handing each
 * query straight to the wrapped network. Methods that return a Set give back Guava's own set, and
 * each Sequence method wraps that same set lazily with asSequence, so nothing is copied. Guava
 * returns these sets as views, so they follow later changes to a mutable network. Only the
 * attributes belong to the wrapper rather than the network.
 */
package com.telralix.cat.bomxray.graph.guava

import com.google.common.graph.EndpointPair
import com.google.common.graph.Network
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.GraphAttributesAware
import com.telralix.cat.bomxray.graph.StandardGraphAttributes

/**
 * [Graph] backed by a Guava [Network].
 */
open class NetworkGraph<N : Any, E : Any>(open val network: Network<N, E>) : Graph<N, E>, GraphAttributesAware {

    /**
     * Each wrapper makes its own attributes object, so two NetworkGraph instances around one
     * network do not share attributes.
     */
    override val attributes = StandardGraphAttributes()

    //
    // Graph
    //

    override val isDirected: Boolean
        get() = network.isDirected

    override val allowsParallelEdges: Boolean
        get() = network.allowsParallelEdges()

    override val allowsSelfLoops: Boolean
        get() = network.allowsSelfLoops()

    //
    // Nodes
    //

    override fun nodes(): Sequence<N> {
        // The sequence iterates the network's node set lazily; it is not a snapshot.
        return network.nodes().asSequence()
    }

    override fun nodeSet(): Set<N> {
        return network.nodes()
    }

    override val nodeCount: Int
        get() = network.nodes().size

    override fun containsNode(node: N): Boolean {
        return network.nodes().contains(node)
    }

    override fun containsNodes(endpoints: EndpointPair<N>): Boolean {
        // Both endpoints must be present; for a self-loop pair, nodeU and nodeV are the same node,
        // so one node is checked twice.
        return network.nodes().contains(endpoints.nodeU()) &&
            network.nodes().contains(endpoints.nodeV())
    }

    //
    // Nodes (Adjacency)
    //

    override fun adjacentNodes(node: N): Sequence<N> {
        // Guava throws IllegalArgumentException when the node is not in the network; the other
        // per-node queries below do the same.
        return network.adjacentNodes(node).asSequence()
    }

    override fun adjacentNodeSet(node: N): Set<N> {
        return network.adjacentNodes(node)
    }

    override fun predecessors(node: N): Sequence<N> {
        // In an undirected network, Guava gives the same nodes here as adjacentNodes.
        return network.predecessors(node).asSequence()
    }

    override fun predecessorSet(node: N): Set<N> {
        return network.predecessors(node)
    }

    override fun successors(node: N): Sequence<N> {
        return network.successors(node).asSequence()
    }

    override fun successorSet(node: N): Set<N> {
        return network.successors(node)
    }

    //
    // Edges
    //

    override fun edges(): Sequence<E> {
        return network.edges().asSequence()
    }

    override fun edgeSet(): Set<E> {
        return network.edges()
    }

    override val edgeCount: Int
        get() = network.edges().size

    override fun containsEdge(edge: E): Boolean {
        return network.edges().contains(edge)
    }

    //
    // Edges (Incidence)
    //

    override fun incidentEdges(node: N): Sequence<E> {
        return network.incidentEdges(node).asSequence()
    }

    override fun incidentEdgeSet(node: N): Set<E> {
        return network.incidentEdges(node)
    }

    override fun inEdges(node: N): Sequence<E> {
        return network.inEdges(node).asSequence()
    }

    override fun inEdgeSet(node: N): Set<E> {
        return network.inEdges(node)
    }

    override fun outEdges(node: N): Sequence<E> {
        return network.outEdges(node).asSequence()
    }

    override fun outEdgeSet(node: N): Set<E> {
        return network.outEdges(node)
    }

    //
    // Degrees
    //

    override fun degree(node: N): Int {
        // Guava counts a self-loop twice here, so a node whose only edge is a self-loop has degree
        // 2.
        return network.degree(node)
    }

    override fun inDegree(node: N): Int {
        return network.inDegree(node)
    }

    override fun outDegree(node: N): Int {
        return network.outDegree(node)
    }

    //
    // Endpoints
    //

    override fun incidentNodes(edge: E): EndpointPair<N> {
        // For a directed network the pair is ordered from source to target; otherwise it is
        // unordered.
        return network.incidentNodes(edge)
    }

    //
    // Nodes (Adjacency) (via Edge)
    //

    override fun adjacentEdges(edge: E): Sequence<E> {
        // The edge passed in is not part of its own adjacent edges.
        return network.adjacentEdges(edge).asSequence()
    }

    override fun adjacentEdgeSet(edge: E): Set<E> {
        return network.adjacentEdges(edge)
    }

    //
    // Edges(s) (Connecting)
    //

    override fun edgesConnecting(nodeU: N, nodeV: N): Sequence<E> {
        return network.edgesConnecting(nodeU, nodeV).asSequence()
    }

    override fun edgesConnectingSet(nodeU: N, nodeV: N): Set<E> {
        return network.edgesConnecting(nodeU, nodeV)
    }

    override fun edgesConnecting(endpoints: EndpointPair<N>): Sequence<E> {
        return network.edgesConnecting(endpoints).asSequence()
    }

    override fun edgesConnectingSet(endpoints: EndpointPair<N>): Set<E> {
        return network.edgesConnecting(endpoints)
    }

    override fun edgeConnectingOrNull(nodeU: N, nodeV: N): E? {
        // With parallel edges allowed, Guava throws IllegalArgumentException if more than one edge
        // joins the two nodes.
        return network.edgeConnectingOrNull(nodeU, nodeV)
    }

    override fun edgeConnectingOrNull(endpoints: EndpointPair<N>): E? {
        // Guava rejects an unordered pair here when the network is directed.
        return network.edgeConnectingOrNull(endpoints)
    }

    override fun hasEdgeConnecting(nodeU: N, nodeV: N): Boolean {
        // This returns false when either node is absent, where adjacency queries would throw
        // instead.
        return network.hasEdgeConnecting(nodeU, nodeV)
    }

    override fun hasEdgeConnecting(endpoints: EndpointPair<N>): Boolean {
        return network.hasEdgeConnecting(endpoints)
    }
}
