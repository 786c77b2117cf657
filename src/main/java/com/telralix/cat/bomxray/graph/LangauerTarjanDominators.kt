/*
 * Computes the immediate dominator of every node reachable from the root, using Lengauer-Tarjan
 * with simple path compression. The constructor does all the work: a depth-first pass gives
 * preorder numbers, then vertices are processed in reverse preorder to find semidominators, and a
 * final forward pass settles each immediate dominator in domMap. The root and unreachable nodes
 * get no entry. The public methods only read that map to walk dominator chains, build a dominator
 * tree or compute dominance frontiers.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.collect.HashMultimap
import com.google.common.collect.Multimap
import com.google.common.graph.GraphBuilder
import com.telralix.cat.bomxray.graph.guava.MutableBasicGraph
import java.util.ArrayDeque

/**
 * This algorithm computes dominators and then inverts it to build a dominance tree, dominance frontier and immediate
 * dominators.  It is known as the Lengauer-Tarjan fast algorithm.
 */
@Suppress("TooManyFunctions")
class LangauerTarjanDominators<N : Any, E>(
    private val graph: Graph<N, E>,
    root: N
) {

  /**
   * Count of preorder numbers handed out, so after the depth-first pass it equals the number of
   * nodes reachable from the root.
   */
  private var n: Int = 0
  /**
   * A value of 0 means the node has not been visited; the depth-first pass sets its preorder
   * number, and the reverse pass later lowers it to its semidominator's number.
   */
  private val semi = mutableMapOf<N, Int>()
  private val label = mutableMapOf<N, N>()
  private val vertex = mutableMapOf<Int, N>()
  private val parent = mutableMapOf<N, N>()
  private val ancestor = mutableMapOf<N, N>()
  private val bucket: Multimap<N?, N> = HashMultimap.create()
  private val domMap = HashMap<N, N?>()

  init {
    dominance(root)
  }

  val dom: Map<N, N?>
    get() = domMap

  private fun dominance(r: N) {
    graph.nodes().iterator().forEach { semi[it] = 0 }
    n = 0
    iterateDepthFirst(r)
    (n downTo 2).forEach { i ->
      val w = vertex.getValue(i)
      // Lower semi to the smallest semi seen through eval of each reached predecessor, so semi
      // becomes the preorder number of the semidominator.
      graph.predecessors(w).iterator().forEach { v ->
        val u = eval(v)
        // A predecessor with semi 0 was never reached from the root, so it is skipped.
        if (semi.getValue(v) != 0 && semi.getValue(u) < semi.getValue(w)) semi[w] = semi.getValue(u)
      }
      // w waits in its semidominator's bucket until that vertex's child on the spanning tree is
      // processed.
      bucket.put(vertex[semi[w]], w)
      // Linking after the predecessor scan means eval only sees vertices with higher preorder
      // numbers.
      link(parent.getValue(w), w)
      bucket[parent[w]].iterator().forEach { v ->
        bucket.removeAll(v)
        val u = eval(v)
        // When a vertex on the path has a smaller semi, the idom is not yet known, so u is stored
        // for the second pass.
        when {
          semi.getValue(u) < semi.getValue(v) -> {
            domMap[v] = u
          }
          else -> domMap[v] = parent.getValue(w)
        }
      }
    }
    (2..n).forEach { i ->
      val w = vertex.getValue(i)
      // The pass runs in increasing preorder, so dom[dom[w]] is already final; where dom[w]
      // differs from the semidominator, w takes that vertex's idom.
      if (dom[w] != vertex[semi[w]]) domMap[w] = dom[dom[w]]
    }
    // Removing the root ends the dominator chain there for transitiveDominators and frontier
    // climbs.
    domMap.remove(r)
  }

  private enum class State {
    START,
    ITERATE_SUCCESSORS
  }

  private class StackItem<N : Any>(
      var state: State,
      var node: N,
      var position: Int) {
    lateinit var successor: N
    lateinit var iterator: Iterator<N>
  }

  /**
   * An explicit stack stands in for recursion, so deep graphs do not overflow the call stack; each
   * loop step numbers a node or advances one successor.
   */
  private fun iterateDepthFirst(v: N) {
    val stack = ArrayDeque<StackItem<N>>()
    var item = StackItem(State.START, v, 1)
    stack.push(item)

    while (! stack.isEmpty()) {
      item = stack.peek()

      when (item.state) {
        State.START -> {
          n++
          semi[item.node] = n
          vertex[n] = item.node
          label[item.node] = item.node
          item.iterator = graph.successors(item.node).iterator()
          item.state = State.ITERATE_SUCCESSORS
        }

        State.ITERATE_SUCCESSORS -> {
          if (item.iterator.hasNext()) {
              item.successor = item.iterator.next()
              // semi 0 marks an unvisited node, so each node gets exactly one tree parent.
              if (semi[item.successor] == 0) {
                parent[item.successor] = item.node
                item.state = State.ITERATE_SUCCESSORS
                item = StackItem(State.START, item.successor, item.position + 1)
                stack.push(item)
              }
          }
          else {
            stack.pop()
          }
        }
      }
    }
  }

  /**
   * Compresses the forest path so that label[v] holds the vertex with the smallest semi on the
   * path to the root of v's tree.
   */
  private fun compress(v: N) {
    val a = ancestor.getValue(v)
    if (ancestor.containsKey(v) && ancestor.containsKey(a)) {
      compress(a)
      if (semi.getValue(label.getValue(a)) < semi.getValue(label.getValue(v))) label[v] = label.getValue(a)
      ancestor[v] = ancestor.getValue(a)
    }
  }

  private fun link(
      v: N,
      w: N) {
    ancestor[w] = v
  }

  private fun eval(v: N): N {
    return when {
      !ancestor.containsKey(v) -> v

      else -> {
        compress(v)
        label.getValue(v)
      }
    }
  }

  /**
   * Walks dom upward from v, so results run from the nearest dominator outward to the root; v is
   * placed first if requested.
   */
  fun transitiveDominators(
      v: N,
      includeInputNode: Boolean = false): Set<N?> {
    val result = LinkedHashSet<N?>()
    var current: N? = v

    if (includeInputNode) result.add(v)

    while (current != null && dom.containsKey(current)) {
      result.add(dom[current])
      current = dom[current]
    }

    return result
  }

  /**
   * Edges run from idom to node, or from node to idom when transposed.
   */
  fun dominatorTree(transposed: Boolean): MutableBasicGraph<N> {
    val dominanceTree = GraphBuilder.directed().allowsSelfLoops(
        false).build<N>()

    for ((k, v) in dom) {
      if (v != null) {
        when (transposed) {
          true -> dominanceTree.putEdge(k, v)
          else -> dominanceTree.putEdge(v, k)
        }
      }
    }

    return MutableBasicGraph(dominanceTree)
  }

  fun immediateDominator(v: N): N? {
    return dom[v]
  }

  /**
   * For each join node, every predecessor climbs the idom chain until it reaches idom(v), adding v
   * to the frontier of each node it passes. For example, if p has idom(v) as its own idom, only
   * p's frontier gains v.
   */
  fun dominanceFrontierMap(): Map<N, Set<N>> {
    val df = mutableMapOf<N, Set<N>>()
    graph.nodes().iterator().forEach { df[it] = LinkedHashSet() }

    graph.nodes().iterator().forEach { v ->
      val predecessors = graph.predecessors(v)

      if (predecessors.count() >= 2) {
        predecessors.iterator().forEach { p ->
          var runner = p

          while (runner != immediateDominator(v)) {
            (df.getValue(runner) as MutableSet<N>).add(v)
            // The root has no dominator, so the climb ends there when idom(v) is not met
            // first.
            runner = immediateDominator(runner) ?: break
          }
        }
      }
    }

    return df
  }
}
