/*
 * Builds a copy of a graph that keeps only the nodes and edges accepted by a predicate, which is
 * tested on both. Accepted nodes are added first. Each accepted edge is then added between its
 * original endpoints.
 */
package com.telralix.cat.bomxray.graph.transform

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.maybeAddNode
import com.telralix.cat.bomxray.graph.guava.toMutableGraph

import java.util.function.Function
import java.util.function.Predicate

class EntityFilterGraphTransform<N: Any, E: Any>(
  private val predicate: Predicate<Any>
): Function<Graph<N, E>, Graph<N, E>>
{
  override fun apply(source: Graph<N, E>): Graph<N, E> {
    val target = source.toMutableGraph(false, false)

    source.nodes()
      .filter { predicate.test(it) }
      .forEach { target.addNode(it) }

    // Accepted edges bring their endpoints along, even if those nodes were filtered out.
    source.edges()
      .filter { predicate.test(it) }
      .forEach {
        val endpoints = source.incidentNodes(it)
        // nodeU and nodeV keep the source edge's orientation in the copy.
        val from = endpoints.nodeU()
        val to = endpoints.nodeV()
        target.maybeAddNode(from)
        target.maybeAddNode(to)
        target.addEdge(from, to, it)
      }

    return target
  }
}
