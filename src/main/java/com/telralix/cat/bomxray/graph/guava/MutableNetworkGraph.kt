/*
 * Wraps a Guava MutableNetwork, where edges are objects of their own, with the same validate,
 * mutate, count and notify sequence used for the basic graph. Validators and listeners are held in
 * priority-sorted lists and learn when they are attached or detached. Counts start at the wrapped
 * network's size and afterwards follow only changes made through this wrapper. Removing a node
 * also reports each incident edge that Guava drops with it.
 */
package com.telralix.cat.bomxray.graph.guava

import com.google.common.graph.EndpointPair
import com.google.common.graph.MutableNetwork
import com.telralix.cat.bomxray.common.collect.PriorityComparator
import com.telralix.cat.bomxray.common.collect.SortedCopyOnWriteList
import com.telralix.cat.bomxray.graph.GraphListener
import com.telralix.cat.bomxray.graph.GraphListenerAware
import com.telralix.cat.bomxray.graph.GraphValidator
import com.telralix.cat.bomxray.graph.GraphValidatorAware

class MutableNetworkGraph<N : Any, E : Any>(override val network: MutableNetwork<N, E>)
  : NetworkGraph<N, E>(network),
    GraphValidatorAware<N, E>,
    GraphListenerAware<N, E>,
    com.telralix.cat.bomxray.graph.MutableGraph<N, E> {

  /**
   * Starts at the wrapped network's size, then follows changes made through this wrapper.
   */
  override var nodeCount: Int = network.nodes().size
    private set

  override var edgeCount: Int = network.edges().size
    private set

  /**
   * Sorted by PriorityComparator, so validation runs in priority order.
   */
  private val validators = SortedCopyOnWriteList<GraphValidator<N, E>>(PriorityComparator())

  override fun addValidator(validator: GraphValidator<N, E>) {
    if (validators.add(validator)) {
      validator.attached(this)
    }
  }

  override fun removeValidator(validator: GraphValidator<N, E>) {
    if (validators.remove(validator)) {
      validator.detached(this)
    }
  }

  private val listeners = SortedCopyOnWriteList<GraphListener<N, E>>(PriorityComparator())

  override fun addListener(listener: GraphListener<N, E>) {
    if (listeners.add(listener)) {
      listener.attached(this)
    }
  }

  override fun removeListener(listener: GraphListener<N, E>) {
    if (listeners.remove(listener)) {
      listener.detached(this)
    }
  }

  override fun addNode(node: N): Boolean {
    // Any validator exception stops the add before the network or the count changes.
    validators.forEach { it.validateNode(node) }

    if (network.addNode(node)) {
      nodeCount++
      listeners.forEach { it.nodeAdded(node) }
      return true
    }
    else {
      return false
    }
  }

  override fun removeNode(node: N): Boolean {
    // Removing a node also removes its incident edges in Guava, so they are counted and reported
    // as removed.
    val incidentEdges = if (network.nodes().contains(node)) network.incidentEdges(node).toList() else emptyList()
    // incidentEdges was read first because Guava rejects it once the node is gone. Each of those
    // edges then lowers edgeCount and gets an edgeRemoved call before nodeRemoved.
    if (network.removeNode(node)) {
      nodeCount--
      edgeCount -= incidentEdges.size
      incidentEdges.forEach { edge -> listeners.forEach { it.edgeRemoved(edge) } }
      listeners.forEach { it.nodeRemoved(node) }
      return true
    }
    else {
      return false
    }
  }

  override fun addEdge(nodeU: N, nodeV: N, edge: E): Boolean {
    // This runs before the endpoint checks, so validators may see endpoints that are not yet in
    // the network.
    validators.forEach { it.validateEdge(nodeU, nodeV, edge) }

    require(containsNode(nodeU)) { "No such nodeU in graph: $nodeU" }

    require(containsNode(nodeV)) { "No such nodeV in graph: $nodeV" }

    // Guava returns false when this edge object already joins these nodes. It throws when the edge
    // joins other nodes, or when a parallel edge or self-loop is not allowed.
    if (network.addEdge(nodeU, nodeV, edge)) {
      edgeCount++
      listeners.forEach { it.edgeAdded(nodeU, nodeV, edge) }
      return true
    }
    else {
      return false
    }
  }

  override fun addEdge(endpoints: EndpointPair<N>, edge: E): Boolean {
    // The pair is unpacked so that validation and the endpoint checks go through the
    // three-argument method.
    return addEdge(endpoints.nodeU(), endpoints.nodeV(), edge)
  }

  override fun removeEdge(edge: E): Boolean {
    // Returns false for an unknown edge, so the count and the listeners stay unchanged.
    if (network.removeEdge(edge)) {
      edgeCount--
      listeners.forEach { it.edgeRemoved(edge) }
      return true
    }
    else {
      return false
    }
  }
}
