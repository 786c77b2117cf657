/*
 * Copies a network-backed graph into a new mutable one with the same Guava settings, optionally
 * copying its nodes and its edges.
 */
@file:JvmName("MutableNetworkGraphKt")

package com.telralix.cat.bomxray.graph.guava

import com.google.common.graph.NetworkBuilder
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph

fun <N : Any, E : Any> Graph<N, E>.toMutableGraph(
    nodes: Boolean = true,
    edges: Boolean = true
): MutableGraph<N, E> {
  // Any other Graph implementation fails here with IllegalStateException.
  check(this is NetworkGraph<N, E>)

  val network = NetworkBuilder.from(network).build<N, E>()
  return MutableNetworkGraph(network).also {
    if (nodes) {
      nodes().forEach { node ->
        it.addNode(node)
      }
    }
    if (edges) {
      // Edges need both endpoints present, so edges = true with nodes = false fails the require
      // check on the first edge.
      edges().forEach { edge ->
        it.addEdge(incidentNodes(edge), edge)
      }
    }
  }
}
