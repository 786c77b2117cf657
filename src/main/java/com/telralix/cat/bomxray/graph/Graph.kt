/*
 * Declares the read-only queries of a graph over nodes N and edges E: counts and capability flags,
 * node neighbourhoods, edge incidence and degrees, and the edges that join two nodes. Most queries
 * come as a pair, with a Sequence form and a Set form. The queries on node pairs also take an
 * EndpointPair in place of two separate nodes. The companion holds one shared logger for this
 * interface.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.EndpointPair
import mu.KLogger
import mu.KotlinLogging

/**
 * Read-only graph of nodes [N] and edges [E]; each query comes as a lazy [Sequence] and as a [Set].
 */
interface Graph<N, E> {
  companion object {
    val log: KLogger = KotlinLogging.logger {}
  }

  val isDirected: Boolean

  val allowsParallelEdges: Boolean

  val allowsSelfLoops: Boolean

  val nodeCount: Int

  val edgeCount: Int

  //
  // Nodes
  //

  fun nodes(): Sequence<N>

  fun nodeSet(): Set<N>

  fun containsNode(node: N): Boolean

  /**
   * Checks both endpoints at once, in the EndpointPair form that incidentNodes returns.
   */
  fun containsNodes(endpoints: EndpointPair<N>): Boolean

  fun adjacentNodes(node: N): Sequence<N>

  fun adjacentNodeSet(node: N): Set<N>

  fun predecessors(node: N): Sequence<N>

  fun predecessorSet(node: N): Set<N>

  fun successors(node: N): Sequence<N>

  fun successorSet(node: N): Set<N>

  //
  // Edges
  //

  fun edges(): Sequence<E>

  fun edgeSet(): Set<E>

  fun containsEdge(edge: E): Boolean

  fun incidentEdges(node: N): Sequence<E>

  fun incidentEdgeSet(node: N): Set<E>

  fun inEdges(node: N): Sequence<E>

  fun inEdgeSet(node: N): Set<E>

  fun outEdges(node: N): Sequence<E>

  fun outEdgeSet(node: N): Set<E>

  fun degree(node: N): Int

  fun inDegree(node: N): Int

  fun outDegree(node: N): Int

  /**
   * Returns both ends of an edge as one EndpointPair, which the EndpointPair overloads below
   * accept.
   */
  fun incidentNodes(edge: E): EndpointPair<N>

  fun adjacentEdges(edge: E): Sequence<E>

  fun adjacentEdgeSet(edge: E): Set<E>

  //
  // Connectivity
  //

  fun edgesConnecting(nodeU: N, nodeV: N): Sequence<E>

  fun edgesConnecting(endpoints: EndpointPair<N>): Sequence<E>

  fun edgesConnectingSet(nodeU: N, nodeV: N): Set<E>

  fun edgesConnectingSet(endpoints: EndpointPair<N>): Set<E>

  /**
   * The nullable result type leaves room for node pairs that no edge joins.
   */
  fun edgeConnectingOrNull(nodeU: N, nodeV: N): E?

  fun edgeConnectingOrNull(endpoints: EndpointPair<N>): E?

  fun hasEdgeConnecting(nodeU: N, nodeV: N): Boolean

  fun hasEdgeConnecting(endpoints: EndpointPair<N>): Boolean
}
