package com.telralix.cat.bomxray.graph

/**
 * Checks each node and edge before it is added; throws to reject it.
 */
interface GraphValidator<N, E> {
  fun attached(graph: Graph<N, E>)

  fun detached(graph: Graph<N, E>)

  fun validateNode(node: N)

  /**
   * Throw to reject; the edge is then not added.
   */
  fun validateEdge(nodeU: N, nodeV: N, edge: E)
}
