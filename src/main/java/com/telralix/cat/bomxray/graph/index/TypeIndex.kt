package com.telralix.cat.bomxray.graph.index

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.GraphAttributes
import com.telralix.cat.bomxray.graph.GraphListener
import com.telralix.cat.bomxray.graph.GraphListenerAware
import com.telralix.cat.bomxray.graph.aspectOrNull
import kotlin.reflect.KClass

/**
 * Stored per graph in its attributes keyed by the TypeIndex class; reading before any index is set
 * fails the cast.
 */
var <N, E> Graph<N, E>.types: TypeIndex<N, E>
    @Suppress("UNCHECKED_CAST")
    get() = GraphAttributes.of(this)[TypeIndex::class] as TypeIndex<N, E>
    set(index) {
        val attributes = GraphAttributes.of(this)
        val listeners = aspectOrNull<GraphListenerAware<N, E>>()
        // The index is stored before the listener is wired, so it is readable while attachment
        // runs.
        attributes[TypeIndex::class] = index

        val listener = TypeIndexGraphListener(index)

        // Without listener support the index is attached to the graph directly
        if (listeners == null) {
            listener.attached(this)
        } else {
            listeners.addListener(listener)
        }
    }

/**
 * Finds the nodes and edges of a graph by class, including the superclasses kept by [collector].
 */
class TypeIndex<N, E>(private val collector: TypeCollector) {
    private val entities = LinkedHashSet<Any>()

    private val byType = mutableMapOf<KClass<*>, MutableSet<Any>>()

    @Synchronized
    fun add(entity: Any) {
        if (entities.add(entity)) {
            collector.collect(entity::class).forEach { byType.getOrPut(it) { LinkedHashSet() }.add(entity) }
        }
    }

    @Synchronized
    fun remove(entity: Any) {
        if (entities.remove(entity)) {
            collector.collect(entity::class).forEach { byType[it]?.remove(entity) }
        }
    }

    /**
     * Removes every indexed entity for which [stale] holds.
     */
    @Synchronized
    fun removeIf(stale: (Any) -> Boolean) {
        entities.filter(stale).forEach { remove(it) }
    }

    /**
     * A snapshot, in the order the entities were added, so the graph may change while it is read.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> find(type: KClass<out T>): Sequence<T> = (byType[type]?.toList() ?: emptyList()).asSequence() as Sequence<T>

    inline fun <reified T : Any> find(): Sequence<T> = find(T::class)
}

/**
 * Keeps a [TypeIndex] in step with the graph it is attached to.
 */
class TypeIndexGraphListener<N, E>(private val index: TypeIndex<N, E>) : GraphListener<N, E> {
    private var graph: Graph<N, E>? = null

    override fun attached(graph: Graph<N, E>) {
        this.graph = graph
        graph.nodes().forEach { index.add(it as Any) }
        graph.edges().forEach { index.add(it as Any) }
    }

    override fun detached(graph: Graph<N, E>) {
        this.graph = null
    }

    override fun nodeAdded(node: N) = index.add(node as Any)

    /**
     * Edges dropped with the node arrive through edgeRemoved first; anything else the graph no
     * longer holds leaves the index here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun nodeRemoved(node: N) {
        index.remove(node as Any)
        graph?.let { g -> index.removeIf { !g.containsNode(it as N) && !g.containsEdge(it as E) } }
    }

    override fun edgeAdded(nodeU: N, nodeV: N, edge: E) = index.add(edge as Any)

    override fun edgeRemoved(edge: E) = index.remove(edge as Any)
}
