package com.telralix.cat.bomxray.graph

import com.telralix.cat.bomxray.graph.guava.toMutableGraph

/**
 * 1. Include nodes that exist in the graph, and skip otherwise
 * 2. Include edges that exist in the graph, and for which both incident nodes are included in the digraph
 */
fun <N : Any, E : Any> Graph<N, E>.extract(nodes: Sequence<N>? = null, edges: Sequence<E>? = null): MutableGraph<N, E> {
  // With both null there is nothing to select from.
  require(nodes != null || edges != null) {
    "Nodes, edges or both are required"
  }

  if (nodes != null) {
    nodes.iterator().let {
      if (!it.hasNext()) {
        Graph.log.warn { "Nodes sequence is empty" }
      }
    }
  }

  if (edges != null) {
    edges.iterator().let {
      if (!it.hasNext()) {
        Graph.log.warn { "Edge sequence is empty" }
      }
    }
  }

  // Starts as an empty copy that holds only the graph's settings; nodes and edges are added below.
  val copy = this.toMutableGraph(false, false)

  var nodeCount = 0
  (nodes?.filter { containsNode(it) } ?: this.nodes()).forEach { node ->
    copy.addNode(node)
    nodeCount++
  }

  var edgeCount = 0
  (edges?.filter { containsEdge(it) } ?: this.edges()).forEach { edge ->
    incidentNodes(edge).let {
      if (copy.containsNode(it.nodeU())) {
        if (copy.containsNode(it.nodeV())) {
          copy.addEdge(it, edge)
          edgeCount++
        }
      }
    }
  }

  if (nodeCount == 0) {
    Graph.log.trace { "Extracted graph with empty node-set" }
  }
  if (edgeCount == 0) {
    Graph.log.trace { "Extracted graph with empty edge-set" }
  }

  return copy
}
