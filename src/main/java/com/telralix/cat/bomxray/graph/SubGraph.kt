/*
 * Presents a read-only filtered view of a base Graph without copying it. A node is visible when
 * the base contains it and any node filter includes it. An edge is visible when the base contains
 * it, any edge filter includes it, and both of its endpoints are visible. Every query asks the
 * base and then filters the answer through nodeSelector or edgeSelector, so results follow later
 * changes to the base. subgraph() builds the view, and asGGraph() exposes it as a Guava graph by
 * mapping each edge to its endpoint pair.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.collect.Iterators
import com.google.common.collect.Sets
import com.google.common.graph.AbstractGraph
import com.google.common.graph.ElementOrder
import com.google.common.graph.EndpointPair
import mu.KotlinLogging
import java.util.AbstractSet
import java.util.Collections

// TODO: consider rename -> ViewGraph

// do we provide custom APIs on SubGraph to allow pulling filters/content out of the base graph?
// does this belong at the BomGraph level for the underlying missing upstream components?

/**
 * A sub-graph based on filters applied directly to a base graph.
 */
internal class SubGraph<N,E>(
    internal val base: Graph<N,E>,
    private val nodeFilter: Set<N>?,
    private val edgeFilter: Set<E>?,
) : Graph<N,E> {
    companion object {
        internal val log = KotlinLogging.logger {}
    }

    /**
     * These flags are copied from the base once, at construction.
     */
    override val isDirected: Boolean = base.isDirected

    override val allowsParallelEdges: Boolean = base.allowsParallelEdges

    override val allowsSelfLoops: Boolean = base.allowsSelfLoops

    //
    // Nodes
    //

    private val nodeSelector: (N) -> Boolean = if (nodeFilter == null) {
        { node -> base.containsNode(node) }
    } else {
        { node -> nodeFilter.contains(node) && base.containsNode(node) }
    }

    init {
        if (base.nodeSet().isEmpty()) {
            log.warn { "Base graph node-set is empty" }
        }
    }

    /**
     * With no filter this is an unmodifiable live view of every base node. Otherwise it is a live
     * intersection that iterates nodeFilter in its own order and keeps the nodes the base also
     * has. For example, filter {a,b,x} over base {a,b,c} gives {a,b}. An empty filter hides every
     * node, which is why it is logged.
     */
    private val nodeSet: Set<N> = if (nodeFilter == null) {
        Collections.unmodifiableSet(base.nodeSet())
    } else {
        if (nodeFilter.isEmpty()) {
            log.warn { "Node filter is empty" }
        }
        Sets.intersection(nodeFilter, base.nodeSet())
    }

    override fun nodes(): Sequence<N> = nodeSet.asSequence()

    override fun nodeSet(): Set<N> = nodeSet

    /**
     * This gives the same answer as nodeSet.contains but skips the set view.
     */
    override fun containsNode(node: N): Boolean = nodeSelector.invoke(node)

    override fun containsNodes(endpoints: EndpointPair<N>): Boolean = nodeSelector.invoke(endpoints.nodeU()) && nodeSelector.invoke(endpoints.nodeV())

    //
    // Edges
    //

    private val edgeSelector: (E) -> Boolean =
        if (edgeFilter == null) {
            { edge ->
                base.containsEdge(edge) && base.incidentNodes(edge).let {
                    // Even without an edge filter, an edge touching a hidden node is dropped, so a
                    // node filter alone also prunes edges.
                    nodeSelector.invoke(it.nodeU()) && nodeSelector.invoke(it.nodeV())
                }
            }
        } else {
            // An empty edge filter hides every edge, whatever the node filter holds.
            if (edgeFilter.isEmpty()) {
                log.warn { "Edge filter is empty" }
            }
            { edge ->
                edgeFilter.contains(edge) && base.containsEdge(edge) && base.incidentNodes(edge).let {
                    // The && chain short-circuits, so incidentNodes is only called on edges the
                    // base is known to contain.
                    nodeSelector.invoke(it.nodeU()) && nodeSelector.invoke(it.nodeV())
                }
            }
        }

    init {
        if (base.edgeSet().isEmpty()) {
            log.warn { "Base graph edge-set is empty" }
        }
    }

    // live filtered view over the edge filter (or all base edges)
    private val edgeSet: Set<E> = Collections.unmodifiableSet(
        Sets.filter(edgeFilter ?: base.edgeSet(), edgeSelector)
    )

    /**
     * The count is computed on first read and then kept. Filtered set sizes are found by
     * iterating, and later base changes do not update the stored count, while nodeSet and edgeSet
     * stay live.
     */
    override val nodeCount: Int by lazy { nodeSet.size }

    override val edgeCount: Int by lazy { edgeSet.size }

    override fun edges(): Sequence<E> = edgeSet.asSequence()

    override fun edgeSet(): Set<E> = edgeSet

    override fun containsEdge(edge: E) = edgeSelector.invoke(edge)

    /**
     * Nothing checks that the node itself is visible. For a hidden node, every edge fails the
     * endpoint test, so the result is empty.
     */
    override fun incidentEdges(node: N): Sequence<E> = base.incidentEdges(node).filter(edgeSelector)

    override fun incidentEdgeSet(node: N): Set<E> = incidentEdges(node).toSet()

    override fun inEdges(node: N): Sequence<E> {
        return base.inEdges(node).filter(edgeSelector)
    }

    override fun inEdgeSet(node: N): Set<E> = inEdges(node).toSet()

    override fun outEdges(node: N): Sequence<E> {
        return base.outEdges(node).filter(edgeSelector)
    }

    override fun outEdgeSet(node: N): Set<E> = outEdges(node).toSet()

    //
    // Adjacency
    //

    override fun adjacentNodes(node: N): Sequence<N> {
        // A neighbour linked both ways, or linked by parallel edges, would otherwise be listed
        // more than once.
        return (predecessors(node) + successors(node)).distinct()
    }

    override fun adjacentNodeSet(node: N): Set<N> = adjacentNodes(node).toSet()

    override fun predecessors(node: N): Sequence<N> {
        // incidentNodes rechecks visibility here, but inEdges has already filtered the edges, so
        // it does not throw. adjacentNode yields the opposite endpoint, or the node itself for a
        // self-loop.
        return this.inEdges(node).map { this.incidentNodes(it).adjacentNode(node) }
    }

    override fun predecessorSet(node: N): Set<N> = predecessors(node).toSet()

    override fun successors(node: N): Sequence<N> {
        return this.outEdges(node).map { this.incidentNodes(it).adjacentNode(node) }
    }

    override fun successorSet(node: N): Set<N> = successors(node).toSet()

    //
    // Degree
    //

    override fun degree(node: N): Int {
        // For an undirected node a with visible edges a–b and a–a, the degree is 1 + 2 = 3. In a
        // directed graph the same self-loop adds 1 to the in-degree and 1 to the out-degree.
        return when (this.isDirected) {
            // In an undirected graph, count the visible incident edges.
            false -> {
                var degree = 0
                for (edge in base.incidentEdges(node).filter(edgeSelector)) {
                    degree++
                    val endpoints = base.incidentNodes(edge)
                    if (endpoints.nodeU() == endpoints.nodeV()) {
                        // IFF we're an undirected graph, and this edge is a self-loop, count it twice.
                        degree++
                    }
                }
                return degree;
            }

            // In a directed graph, just the sum of the in and out degrees.
            else -> inDegree(node) + outDegree(node)
        }
    }

    override fun inDegree(node: N): Int {
        return if (!isDirected) {
            /* Graph.degree() == Graph.inDegree() for undirected graphs */
            degree(node)
        } else {
            // Counting straight from the base sequence avoids building an edge set.
            base.inEdges(node).count(edgeSelector)
        }
    }

    override fun outDegree(node: N): Int {
        return if (!isDirected) {
            /* Graph.degree() == Graph.outDegree() for undirected graphs */
            degree(node)
        } else {
            base.outEdges(node).count(edgeSelector)
        }
    }

    //
    // Incidence
    //

    private fun ensureEdgeVisible(edge: E) {
        // Edges that are hidden, or absent from the base, are rejected here, so callers cannot
        // read endpoints or neighbours of edges outside the view.
        if (!edgeSelector.invoke(edge)) {
            throw IllegalArgumentException("Edge is not visible: $edge")
        }
    }

    override fun incidentNodes(edge: E): EndpointPair<N> {
        ensureEdgeVisible(edge)
        return base.incidentNodes(edge)
    }

    override fun adjacentEdges(edge: E): Sequence<E> {
        ensureEdgeVisible(edge)
        return base.adjacentEdges(edge).filter(edgeSelector)
    }

    override fun adjacentEdgeSet(edge: E): Set<E> = adjacentEdges(edge).toSet()

    //
    // Connectivity
    //

    private fun edgesConnectingOrNull(nodeU: N, nodeV: N): Sequence<E>? {
        // null means an endpoint is hidden, and callers turn it into an empty sequence or set.
        // Because nodeSelector also checks the base, base.edgesConnecting only receives nodes the
        // base contains.
        return if (nodeSelector.invoke(nodeU) && nodeSelector.invoke(nodeV)) {
            base.edgesConnecting(nodeU, nodeV).filter(edgeSelector)
        } else {
            null
        }
    }

    override fun edgesConnecting(nodeU: N, nodeV: N): Sequence<E> {
        return edgesConnectingOrNull(nodeU, nodeV) ?: emptySequence()
    }

    override fun edgesConnectingSet(endpoints: EndpointPair<N>): Set<E> = edgesConnectingSet(endpoints.nodeU(), endpoints.nodeV())

    override fun edgesConnectingSet(nodeU: N, nodeV: N): Set<E> {
        return edgesConnectingOrNull(nodeU, nodeV)?.toSet() ?: emptySet()
    }

    override fun edgesConnecting(endpoints: EndpointPair<N>): Sequence<E> = edgesConnecting(endpoints.nodeU(), endpoints.nodeV())

    override fun edgeConnectingOrNull(nodeU: N, nodeV: N): E? {
        return if (nodeSelector.invoke(nodeU) && nodeSelector.invoke(nodeV)) {
            // This returns the first visible connecting edge in the base's iteration order.
            base.edgesConnecting(nodeU, nodeV).filter(edgeSelector).firstOrNull()
        } else {
            null
        }
    }

    override fun edgeConnectingOrNull(endpoints: EndpointPair<N>): E? {
        return edgeConnectingOrNull(endpoints.nodeU(), endpoints.nodeV())
    }

    override fun hasEdgeConnecting(nodeU: N, nodeV: N): Boolean {
        return if (nodeSelector.invoke(nodeU) && nodeSelector.invoke(nodeV)) {
            base.edgesConnecting(nodeU, nodeV).any(edgeSelector)
        } else {
            false
        }
    }

    override fun hasEdgeConnecting(endpoints: EndpointPair<N>): Boolean = hasEdgeConnecting(endpoints.nodeU(), endpoints.nodeV())
}

/**
 * Wraps this graph in a [SubGraph] over the given [nodes] and [edges].
 */
fun <N, E> Graph<N, E>.subgraph(nodes: Set<N>? = null, edges: Set<E>? = null): Graph<N, E> {
  // A null argument leaves that side unfiltered, while an empty set hides every node or every
  // edge.
  return SubGraph(this, nodes, edges)
}

/**
 * Adapts this subgraph to a Guava [com.google.common.graph.Graph].
 */
internal fun <N, E> SubGraph<N, E>.asGGraph(): com.google.common.graph.Graph<N> {
  // Guava's AbstractGraph derives the remaining operations, such as degrees and edge views, from
  // these overrides.
  return object : AbstractGraph<N>() {

    override fun successors(node: N): Set<N> {
      return successorSet(node)
    }

    override fun predecessors(node: N): Set<N> {
      return predecessorSet(node)
    }

    override fun nodes(): Set<N> {
      return nodeSet()
    }

    override fun edges(): Set<EndpointPair<N>> {
      // With parallel edges, several edges can share one endpoint pair, so edgeSet's size would
      // overcount. In that case the pairs come from AbstractGraph's own derivation via nodes and
      // successors.
      return if (allowsParallelEdges) {
        super.edges()
      } else {
        object : AbstractSet<EndpointPair<N>>() {
          override fun iterator(): MutableIterator<EndpointPair<N>> {
            // Without parallel edges, each visible edge maps to a distinct pair, which keeps size
            // equal to edgeSet().size.
            return Iterators.transform(edgeSet().iterator()) { edge -> this@asGGraph.incidentNodes(edge) }
          }

          override val size: Int
            get() = edgeSet().size

          override fun contains(element: EndpointPair<N>?): Boolean {
            element ?: return false
            // Pairs whose ordering does not suit the graph's directedness are rejected, for
            // example an unordered pair in a directed graph.
            if (isOrderingCompatible(element)) {
              if (!nodeSet().contains(element.nodeU())) {
                return false
              }
              // This builds the full successor set of nodeU on every contains call.
              val successors: Set<N> = successors(element.nodeU())
              if (!successors.contains(element.nodeV())) {
                return false
              }
              return true
            }
            return false
          }
        }
      }
    }

    override fun isDirected(): Boolean {
      return this@asGGraph.isDirected
    }

    override fun allowsSelfLoops(): Boolean {
      return this@asGGraph.allowsSelfLoops
    }

    /**
     * Both orders are reported as unordered, whatever order the base keeps.
     */
    override fun nodeOrder(): ElementOrder<N> {
      return ElementOrder.unordered()
    }

    override fun incidentEdgeOrder(): ElementOrder<N> {
      return ElementOrder.unordered()
    }

    override fun adjacentNodes(node: N): Set<N> {
      return adjacentNodeSet(node)
    }
  }
}
