/*
 * Follows typed edges from one node of a Graph in either direction and returns the neighbouring
 * nodes as a lazy Sequence. Each traverse overload takes the edges of the given type from outEdges
 * or inEdges, then maps each edge through incidentNodes to its target (OUT) or source (IN). One
 * overload also keeps only nodes of a requested class. traverseIn and traverseOut fix the
 * direction and delegate to traverse.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.EndpointPair
import kotlin.reflect.KClass
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

/**
 * Lazily follows the edges of type [edgeType] at [from] in [direction], yielding the
 * adjacent nodes that are of type [nodeType].
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any, N : Any, E : Any> Graph<N, E>.traverse(
    edgeType: KClass<out E>,
    nodeType: KClass<T>,
    from: N,
    direction: TraverseDirection,
): Sequence<T> {
  // Edge filtering runs eagerly when traverse is called; only the endpoint lookup below waits
  // until the sequence is consumed.
  val edges = when (direction) {
    TraverseDirection.OUT -> outEdges(from).filterIsInstance(edgeType.java)
    TraverseDirection.IN -> inEdges(from).filterIsInstance(edgeType.java)
  }
  val adjacentNode = when (direction) {
    TraverseDirection.OUT -> EndpointPair<N>::target
    TraverseDirection.IN -> EndpointPair<N>::source
  }
  // The iterator is created outside the sequence block, so the returned sequence shares it: a
  // second pass resumes where the first stopped instead of starting over.
  val iter = edges.iterator()
  return sequence {
    while (iter.hasNext()) {
      val edge = iter.next()
      val endpoints = incidentNodes(edge)
      val node = adjacentNode(endpoints)
      // The isInstance check makes the unchecked cast to T hold; an edge whose adjacent node has
      // another class is skipped.
      if (nodeType.isInstance(node)) {
        yield(node as T)
      }
    }
  }
}

/**
 * Lazily follows the edges of type [edgeType] at [from] in [direction], yielding every
 * adjacent node.
 */
@Suppress("UNCHECKED_CAST")
fun <N : Any, E : Any> Graph<N, E>.traverse(
    edgeType: KClass<out E>,
    from: N,
    direction: TraverseDirection,
): Sequence<N> {
  val edges = when (direction) {
    TraverseDirection.OUT -> outEdges(from).filterIsInstance(edgeType.java)
    TraverseDirection.IN -> inEdges(from).filterIsInstance(edgeType.java)
  }
  val adjacentNode = when (direction) {
    TraverseDirection.OUT -> EndpointPair<N>::target
    TraverseDirection.IN -> EndpointPair<N>::source
  }
  val iter = edges.iterator()
  return sequence {
    while (iter.hasNext()) {
      val edge = iter.next()
      val endpoints = incidentNodes(edge)
      val node = adjacentNode(endpoints)
      // Every adjacent node is yielded as it is; callers narrow the type themselves.
      yield(node)
    }
  }
}

fun <T : Any, N : Any, E : Any> Graph<N, E>.traverseIn(
    edgeType: KClass<out E>,
    nodeType: KClass<T>,
    from: N,
): Sequence<T> = traverse(edgeType, nodeType, from, TraverseDirection.IN)

fun <N : Any, E : Any> Graph<N, E>.traverseIn(
    edgeType: KClass<out E>,
    from: N,
): Sequence<N> = traverse(edgeType, from, TraverseDirection.IN)

fun <N : Any, E : Any> Graph<N, E>.traverseOut(
    edgeType: KClass<out E>,
    from: N,
): Sequence<N> = traverse(edgeType, from, TraverseDirection.OUT)

fun <T : Any, N : Any, E : Any> Graph<N, E>.traverseOut(
    edgeType: KClass<out E>,
    nodeType: KClass<T>,
    from: N,
): Sequence<T> = traverse(edgeType, nodeType, from, TraverseDirection.OUT)
