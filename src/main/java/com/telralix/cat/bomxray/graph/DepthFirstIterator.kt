package com.telralix.cat.bomxray.graph

/**
 * Depth-first traversal of the given digraph, starting at the entry node.
 *
 * @param entry root of the traversal.
 */
fun <N, E> Graph<N, E>.depthFirstIterator(entry: N): Sequence<N> {
  if (!isDirected)
    error("must be called on directed graphs and was called on an undirected graph");

  // contains on a list is linear, so the traversal is quadratic in the number of nodes.
  val visited = ArrayList<N>();
  val queue = ArrayDeque<N>();

  queue.addLast(entry)

  while (queue.isNotEmpty()) {
    val currNode = queue.removeLast()
    // a node may have been pushed more than once before it was reached
    if (visited.contains(currNode)) continue
    visited.add(currNode)
    successors(currNode).filter { !visited.contains(it) }.forEach {
      queue.addLast(it)
    }
  }

  // Built fully before returning; the sequence is not lazy.
  return visited.asSequence();
}
