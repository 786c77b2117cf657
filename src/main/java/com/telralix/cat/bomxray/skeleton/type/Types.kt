package com.telralix.cat.bomxray.skeleton.type

import com.telralix.cat.bomxray.common.thread.interruptible
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.schema.schema
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import kotlin.reflect.KClass

/**
 * A type system: the graph of types and the ways one converts to another.
 */
abstract class Types(val graph: Graph<Type, EdgeEntity>) {
    /**
     * Node classes of the type graph, from its schema.
     */
    val typeClasses: Collection<KClass<out NodeEntity>>
        get() = graph.schema.nodes.map {
            @Suppress("UNCHECKED_CAST")
            (it.type as KClass<out NodeEntity>)
        }

    /**
     * True when [type] converts to [comparable] without losing values: a path over compatible,
     * extends, widen, box and unbox edges. Narrowing edges are not followed.
     */
    fun isCompatible(type: Type, comparable: Type): Boolean {
        // Types outside the graph are never compatible, not even with themselves.
        if (!graph.containsNode(type) || !graph.containsNode(comparable)) {
            return false
        }
        // Breadth-first; the visited set stops cycles, e.g. box and unbox edges pointing both
        // ways.
        val visited = mutableSetOf(type)
        val queue = ArrayDeque(listOf(type))
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            // Checked when dequeued, so a type equal to comparable returns true at once.
            if (node == comparable) {
                return true
            }
            for (edge in graph.outEdges(node).interruptible()) {
                // Skipping narrowing keeps lossy steps such as long to int out of the result.
                if (edge is Narrow) {
                    continue
                }
                val next = graph.incidentNodes(edge).target()
                if (visited.add(next)) {
                    queue.add(next)
                }
            }
        }
        return false
    }
}
