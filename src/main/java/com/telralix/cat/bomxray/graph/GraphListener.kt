package com.telralix.cat.bomxray.graph

/**
 * Told of each successful change of a graph it is attached to.
 */
interface GraphListener<N, E> {
  fun attached(graph: Graph<N, E>) {}

  fun detached(graph: Graph<N, E>) {}

  fun nodeAdded(node: N)

  fun nodeRemoved(node: N)

  /**
   * Called after the edge is in the graph, with both endpoints.
   */
  fun edgeAdded(nodeU: N, nodeV: N, edge: E)

  fun edgeRemoved(edge: E)
}
