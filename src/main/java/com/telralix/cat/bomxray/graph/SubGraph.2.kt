package com.telralix.cat.bomxray.graph

import com.google.common.collect.Iterators
import com.google.common.graph.AbstractGraph
import com.google.common.graph.ElementOrder
import com.google.common.graph.EndpointPair
import java.util.AbstractSet

/**
 * Wraps this graph in a [SubGraph] over the given [nodes] and [edges].
 */
fun <N, E> Graph<N, E>.subgraph(nodes: Set<N>? = null, edges: Set<E>? = null): Graph<N, E> {
  return SubGraph(this, nodes, edges)
}

/**
 * Adapts this subgraph to a Guava [com.google.common.graph.Graph].
 */
internal fun <N, E> SubGraph<N, E>.asGGraph(): com.google.common.graph.Graph<N> {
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
      // With parallel edges allowed, several edges can share one endpoint pair, so edgeSet().size
      // would overcount; Guava's default derives the pairs from node adjacency instead.
      return if (allowsParallelEdges) {
        super.edges()
      } else {
        object : AbstractSet<EndpointPair<N>>() {
          override fun iterator(): MutableIterator<EndpointPair<N>> {
            // Each edge maps to exactly one endpoint pair here, which holds only because parallel
            // edges are not allowed in this branch.
            return Iterators.transform(edgeSet().iterator()) { edge -> this@asGGraph.incidentNodes(edge) }
          }

          override val size: Int
            get() = edgeSet().size

          override fun contains(element: EndpointPair<N>?): Boolean {
            element ?: return false
            // A pair whose directedness differs from this graph's is never a member, even if the
            // same two nodes are joined.
            if (isOrderingCompatible(element)) {
              // Checked first because successors of a node outside the subgraph cannot be looked
              // up meaningfully.
              if (!nodeSet().contains(element.nodeU())) {
                return false
              }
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
     * Node and incident edge order are reported as unordered, so callers must not rely on
     * iteration order.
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
