package com.telralix.cat.bomxray.graph

import com.google.common.graph.Graphs
import com.telralix.cat.bomxray.graph.guava.BasicGraph
import com.telralix.cat.bomxray.graph.guava.NetworkGraph

/**
 * Graph transpose, a.k.a 'graph inversion', is a graph theory operation to reverse all the
 * edges in a directed graph.
 */

fun <N : Any, E : Any> Graph<N, E>.transpose(): Graph<N, E> {
  return when (this) {
    is NetworkGraph -> {
      // Only the Guava-backed wrappers can be transposed; Guava returns a reversed view, so later
      // changes to the source graph show through.
      val newNetwork = Graphs.transpose(this.network)
      NetworkGraph(newNetwork)
    }

    is BasicGraph -> {
      val newGraph = Graphs.transpose(this.graph)
      @Suppress("UNCHECKED_CAST")
      BasicGraph(newGraph) as Graph<N, E>
    }

    else -> throw IllegalStateException("Transpose unsupported for graph: $this")
  }
}
