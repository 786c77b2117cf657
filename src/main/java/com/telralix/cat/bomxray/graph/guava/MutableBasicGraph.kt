/*
 * Wraps a Guava MutableGraph so that every change made through it runs registered validators first
 * and then notifies registered listeners, while node and edge counts are kept here instead of
 * being read from the graph. Validators and listeners live in two priority-sorted lists and are
 * told when they are attached or detached. Each mutation follows the same path: validate, change
 * the Guava graph, and only if Guava reports a change, adjust the counts and notify listeners.
 * Removing a node also reports the edges Guava drops with it.
 */
package com.telralix.cat.bomxray.graph.guava

import com.google.common.graph.EndpointPair
import com.google.common.graph.MutableGraph
import com.telralix.cat.bomxray.common.collect.PriorityComparator
import com.telralix.cat.bomxray.common.collect.SortedCopyOnWriteList
import com.telralix.cat.bomxray.graph.GraphListener
import com.telralix.cat.bomxray.graph.GraphListenerAware
import com.telralix.cat.bomxray.graph.GraphValidator
import com.telralix.cat.bomxray.graph.GraphValidatorAware

/**
 * Mutable wrapper over a Guava MutableGraph. Counts are kept here, starting from what the wrapped
 * graph already holds.
 */
class MutableBasicGraph<N : Any>(override val graph: MutableGraph<N>)
  : BasicGraph<N>(graph),
    GraphValidatorAware<N, EndpointPair<N>>,
    GraphListenerAware<N, EndpointPair<N>>,
    com.telralix.cat.bomxray.graph.MutableGraph<N, EndpointPair<N>> {

  /**
   * Starts at the wrapped graph's size, so a graph built elsewhere is counted.
   */
  override var nodeCount: Int = graph.nodes().size
    private set

  /**
   * Like nodeCount, this changes only through this wrapper's add and remove methods, so edits made
   * directly on the wrapped graph are not reflected in either count.
   */
  override var edgeCount: Int = graph.edges().size
    private set

  /**
   * Kept ordered by PriorityComparator, so forEach calls validators in priority order, and
   * attached or detached fires only when the list reports a change.
   */
  private val validators = SortedCopyOnWriteList<GraphValidator<N, EndpointPair<N>>>(PriorityComparator())

  override fun addValidator(validator: GraphValidator<N, EndpointPair<N>>) {
    if (validators.add(validator)) {
      validator.attached(this)
    }
  }

  override fun removeValidator(validator: GraphValidator<N, EndpointPair<N>>) {
    if (validators.remove(validator)) {
      validator.detached(this)
    }
  }

  private val listeners = SortedCopyOnWriteList<GraphListener<N, EndpointPair<N>>>(PriorityComparator())

  override fun addListener(listener: GraphListener<N, EndpointPair<N>>) {
    if (listeners.add(listener)) {
      listener.attached(this)
    }
  }

  override fun removeListener(listener: GraphListener<N, EndpointPair<N>>) {
    if (listeners.remove(listener)) {
      listener.detached(this)
    }
  }

  override fun addNode(node: N): Boolean {
    // Validators run before the graph is touched, so an exception from any of them leaves the
    // graph, the counts and the listeners as they were.
    validators.forEach { it.validateNode(node) }

    // Guava returns false for a node that is already present, so a duplicate add changes no count
    // and notifies no listener.
    if (graph.addNode(node)) {
      nodeCount++
      listeners.forEach { it.nodeAdded(node) }
      return true
    }
    else {
      return false
    }
  }

  override fun removeNode(node: N): Boolean {
    // Guava also drops the node's incident edges here, so they are counted and reported as
    // removed.
    val incidentEdges = if (graph.nodes().contains(node)) graph.incidentEdges(node).toList() else emptyList()
    // The incident edges are copied before removal because Guava's incidentEdges rejects a node
    // that is not in the graph; the contains check avoids that call for unknown nodes.
    if (graph.removeNode(node)) {
      nodeCount--
      edgeCount -= incidentEdges.size
      // Listeners hear each edge removal before the node removal. For example, removing b from a-b
      // and b-c sends edgeRemoved twice, then nodeRemoved(b), and edgeCount drops by 2.
      incidentEdges.forEach { edge -> listeners.forEach { it.edgeRemoved(edge) } }
      listeners.forEach { it.nodeRemoved(node) }
      return true
    }
    else {
      return false
    }
  }

  override fun addEdge(nodeU: N, nodeV: N, edge: EndpointPair<N>): Boolean {
    // Validators see the edge before the endpoint checks, so they also run for nodes that are not
    // in the graph.
    validators.forEach { it.validateEdge(nodeU, nodeV, edge) }

    require(containsNode(nodeU)) { "No such nodeU in graph: $nodeU" }

    require(containsNode(nodeV)) { "No such nodeV in graph: $nodeV" }

    // putEdge uses only the two nodes, and the edge argument goes only to listeners. It returns
    // false for an edge that already exists, and on an undirected graph (b, a) after (a, b) counts
    // as the same edge.
    if (graph.putEdge(nodeU, nodeV)) {
      edgeCount++
      listeners.forEach { it.edgeAdded(nodeU, nodeV, edge) }
      return true
    }
    else {
      return false
    }
  }

  override fun addEdge(endpoints: EndpointPair<N>, edge: EndpointPair<N>): Boolean {
    return addEdge(endpoints.nodeU(), endpoints.nodeV(), edge)
  }

  fun addEdge(nodeU: N, nodeV: N): Boolean {
    // The pair matches the graph's directedness, for example ordered(a, b) on a directed graph, so
    // listeners get the same kind of pair Guava reports.
    val edge = if (isDirected) EndpointPair.ordered(nodeU, nodeV) else EndpointPair.unordered(nodeU, nodeV)
    return addEdge(nodeU, nodeV, edge)
  }

  override fun removeEdge(edge: EndpointPair<N>): Boolean {
    // An edge that is not in the graph makes Guava return false, which leaves the count and the
    // listeners untouched.
    if (graph.removeEdge(edge)) {
      edgeCount--
      listeners.forEach { it.edgeRemoved(edge) }
      return true
    }
    else {
      return false
    }
  }
}
