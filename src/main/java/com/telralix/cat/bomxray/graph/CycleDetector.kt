/*
 * Detects directed cycles with an iterative depth-first search. A node is OPEN while its
 * successors are still being explored and DONE once all of them finish. One visited map is shared
 * across every start node, so finished regions are skipped.
 */
package com.telralix.cat.bomxray.graph

import java.util.ArrayDeque

private enum class State { OPEN, DONE }

/**
 * Returns true if the graph contains a cycle; false otherwise.
 */
fun <N, E> Graph<N, E>.hasCycle(): Boolean {
  if (!isDirected)
    error("Cycle detection is only supported on directed graphs")
  val nodeMap = mutableMapOf<N, State>()
  for (node in nodes())
    if (hasCycleIterative(nodeMap, node))
      return true
  return false
}

/**
 * Iterative depth-first helper for cycle detection, starting at the given node.
 */
private fun <N, E> Graph<N, E>.hasCycleIterative(visited: MutableMap<N, State>, startNode: N): Boolean {
  val stack = ArrayDeque<N>()
  stack.push(startNode)
  while (!stack.isEmpty()) {
    val node = stack.peek()
    val state = visited[node]
    if (state == State.DONE) {
      stack.pop()
    }
    else {
      visited[node] = State.OPEN
      var hasMoreSuccessors = false
      for (nextNode in successors(node)) {
        // An edge into a node still OPEN loops back into the current exploration, e.g. a→b→a: b
        // sees a OPEN.
        if (visited[nextNode] == State.OPEN) return true
        if (visited[nextNode] != State.DONE) {
          stack.push(nextNode)
          hasMoreSuccessors = true
        }
      }
      // The node stays on the stack and is revisited after its pushed successors finish; it
      // becomes DONE only once every successor is DONE.
      if (!hasMoreSuccessors) {
        visited[node] = State.DONE
        stack.pop()
      }
    }
  }
  return false
}
