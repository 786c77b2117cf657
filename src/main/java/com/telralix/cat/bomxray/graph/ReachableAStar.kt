package com.telralix.cat.bomxray.graph

/**
 * Generic A* algorithm to answer the reachability questions. An operator is often stateful and aware of graph's nodes
 * reachability. Hence, it does not need disjointed checks of nodes visibility. It can be simplified to a depth-limited
 * graph traversal.
 *
 */
fun <N, E> Graph<N, E>.isReachableAStar(
    start: Sequence<N>, query: Set<N>,
    score: (N) -> Int): Boolean {
  val closed = mutableSetOf<N>()
  val open = mutableListOf<N>()
  open.addAll(start)

  while (open.isNotEmpty()) {
    // The open node with the highest score is expanded first; ties go to the first in list order.
    val current = open.maxBy(score)

    // Returns as soon as any query node is chosen, not when it is first seen as a successor.
    if (query.contains(current)) return true

    open.remove(current)
    closed.add(current)

    successors(current).forEach {
      // A node already open is added again when it scores at least as high as current, so open can
      // hold duplicates.
      if (!closed.contains(it) && (!open.contains(it) || score(it) >= score(current))) open.add(it)
    }
  }

  return false
}

/**
 * Generic A* algorithm to answer the reachability questions. An operator is often stateful and aware of graph's nodes
 * reachability. Hence, it does not need disjointed checks of nodes visibility. It can be simplified to a depth-limited
 * graph traversal.
 *
 * @return All nodes from [query] that are reachable from the [start] node
 */
fun <N, E> Graph<N, E>.reachableSubsetAStar(
    start: N, query: Set<N>,
    score: (N) -> Int): Set<N> {
  val closed = mutableSetOf<N>()
  val open = mutableListOf<N>()
  val result = mutableListOf<N>()
  open.add(start)

  while (open.isNotEmpty()) {
    val current = open.maxBy(score)

    if (query.contains(current)) {
      result.add(current)

      // Stops early once every query node is found; an empty query returns on the first match
      // check only if start is in it.
      if (result.containsAll(query)) return result.toSet()
    }

    open.remove(current)
    closed.add(current)

    successors(current).forEach {
      if (!closed.contains(it) && (!open.contains(it) || score(it) >= score(current)))
        open.add(it)
    }
  }

  // Reached when the reachable nodes are exhausted; holds just the query nodes that were found.
  return result.toSet()
}
