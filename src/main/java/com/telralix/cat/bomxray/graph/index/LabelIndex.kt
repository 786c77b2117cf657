package com.telralix.cat.bomxray.graph.index

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.GraphAttributes
import com.telralix.cat.bomxray.graph.GraphListener
import com.telralix.cat.bomxray.graph.GraphListenerAware
import com.telralix.cat.bomxray.graph.aspectOrNull
import com.telralix.cat.bomxray.graph.schema.schema

//
// Extensions
//

/**
 * An optional [LabelIndex] to help with quickly finding nodes and edges by their labels.
 *
 * To enable the usage of [labels], use the `var labels` property to set a [LabelIndex]  instance.
 */
var <N : Any, E : Any> Graph<N, E>.labels: LabelIndex<N, E>
    get() {
        // Throws ClassCastException if no index was ever set, because the null attribute is cast
        // to a non-null type.
        return GraphAttributes.of(this)[LabelIndex::class] as LabelIndex<N, E>
    }
    set(index) {
        val attrs = GraphAttributes.of(this)
        val listeners = aspectOrNull<GraphListenerAware<N, E>>()

        // Stored under the erased key type so a single slot serves any node and edge types.
        attrs[LabelIndex::class] = index as LabelIndex<Any, Any>
        val lnr = LabelIndexGraphListener<N, E>(index)

        // Without listener support the index is filled once from the current graph and won't track
        // later changes.
        when (listeners) {
            null -> {
                lnr.attached(this)
            }

            else -> {
                listeners.addListener(lnr)
            }
        }
    }

/**
 * Finds the nodes and edges of a graph by their schema labels.
 */
class LabelIndex<N : Any, E : Any> {
    private val nodes = mutableMapOf<String, MutableSet<N>>()

    private val edges = mutableMapOf<String, MutableSet<E>>()

    @Synchronized
    internal fun addNode(labels: Set<String>, node: N) = labels.forEach { nodes.getOrPut(it) { LinkedHashSet() }.add(node) }

    @Synchronized
    internal fun removeNode(node: N) = nodes.values.forEach { it.remove(node) }

    @Synchronized
    internal fun addEdge(labels: Set<String>, edge: E) = labels.forEach { edges.getOrPut(it) { LinkedHashSet() }.add(edge) }

    @Synchronized
    internal fun removeEdge(edge: E) = edges.values.forEach { it.remove(edge) }

    @Synchronized
    internal fun retain(graph: Graph<N, E>) = edges.values.forEach { set -> set.removeIf { !graph.containsEdge(it) } }

    /**
     * A snapshot of the nodes with [label].
     */
    @Synchronized
    fun nodes(label: String): Sequence<N> = (nodes[label]?.toList() ?: emptyList()).asSequence()

    /**
     * A snapshot of the edges with [label].
     */
    @Synchronized
    fun edges(label: String): Sequence<E> = (edges[label]?.toList() ?: emptyList()).asSequence()
}

/**
 * Keeps a [LabelIndex] in step with the graph it is attached to, taking labels from its schema.
 */
class LabelIndexGraphListener<N : Any, E : Any>(private val index: LabelIndex<N, E>) : GraphListener<N, E> {
    private var graph: Graph<N, E>? = null

    private fun labelsOf(entity: Any): Set<String> = checkNotNull(graph) { "Not attached" }.schema.metadataOf(entity).labels

    override fun attached(graph: Graph<N, E>) {
        this.graph = graph
        graph.nodes().forEach { nodeAdded(it) }
        graph.edges().forEach { index.addEdge(labelsOf(it), it) }
    }

    override fun detached(graph: Graph<N, E>) {
        this.graph = null
    }

    override fun nodeAdded(node: N) = index.addNode(labelsOf(node), node)

    /**
     * Edges dropped with the node arrive through edgeRemoved first; anything else the graph no
     * longer holds leaves the index here.
     */
    override fun nodeRemoved(node: N) {
        index.removeNode(node)
        graph?.let { index.retain(it) }
    }

    override fun edgeAdded(nodeU: N, nodeV: N, edge: E) = index.addEdge(labelsOf(edge), edge)

    override fun edgeRemoved(edge: E) = index.removeEdge(edge)
}
