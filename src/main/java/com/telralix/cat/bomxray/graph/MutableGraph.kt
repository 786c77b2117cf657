package com.telralix.cat.bomxray.graph

import com.google.common.graph.EndpointPair

/**
 * A [Graph] that can change; each mutator returns true only if the graph changed.
 */
interface MutableGraph<N, E> : Graph<N, E> {
  companion object {
    /**
     * Builds a graph from a DSL block, e.g. `MutableGraph.create { directed = true; schema = s }`.
     */
    fun <N : Any, E : Any> create(configure: MutableGraphBuilder<N, E>.() -> Unit): MutableGraph<N, E> =
      MutableGraphBuilder<N, E>().apply(configure).build()
  }

  /**
   * False when nothing changed, e.g. the node was already present.
   */
  fun addNode(node: N): Boolean

  fun removeNode(node: N): Boolean

  fun addEdge(nodeU: N, nodeV: N, edge: E): Boolean

  fun addEdge(endpoints: EndpointPair<N>, edge: E): Boolean

  fun removeEdge(edge: E): Boolean
}

/**
 * Adds [node] only if absent, so a schema that forbids duplicate nodes does not throw.
 */
fun <N, E> MutableGraph<N, E>.maybeAddNode(node: N): Boolean = !containsNode(node) && addNode(node)

/**
 * Adds [edge] only if the graph does not already contain it.
 */
fun <N, E> MutableGraph<N, E>.maybeAddEdge(nodeU: N, nodeV: N, edge: E): Boolean =
  !containsEdge(edge) && addEdge(nodeU, nodeV, edge)

/**
 * Adds [edge] only if no edge of the same class already connects [nodeU] to [nodeV]; so the edge
 * given may not be the one that ends up in the graph.
 */
fun <N, E : Any> MutableGraph<N, E>.maybeAddEdgeOfType(nodeU: N, nodeV: N, edge: E): Boolean {
  // Containment is checked first, so edgesConnecting is only asked about nodes of this graph.
  val present = containsNode(nodeU) && containsNode(nodeV) &&
    edgesConnecting(nodeU, nodeV).any { it::class == edge::class }
  // Exact class match; an edge of a subclass does not count as present.
  return !present && addEdge(nodeU, nodeV, edge)
}
