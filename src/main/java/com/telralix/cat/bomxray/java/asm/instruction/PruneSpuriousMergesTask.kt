package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.type.JavaType
import mu.KotlinLogging

/**
 * Removes [Merged] edges between values the JVM verifier could never merge into a usable value.
 *
 * ASM's analyzer merges every local slot at a join point, also slots that are dead there and were
 * reused for a value of another kind (an `int` in one branch, a `String` in the other). The JVM
 * merges such a pair to an unusable (top) type, so no instruction after the join reads it, and the
 * merge would only make later steps look for a common type that does not exist.
 */
class PruneSpuriousMergesTask : Task {
    companion object {
        private val log = KotlinLogging.logger {}

        /**
         * The verification type category of [type]: all int-like primitives share one, all
         * references (classes, arrays, null) another.
         */
        internal fun categoryOf(type: JavaType): Char = when (val kind = type.descriptor.first()) {
            'Z', 'B', 'C', 'S', 'I' -> 'I'
            'L', '[' -> 'L'
            else -> kind
        }
    }

    override fun run(context: TaskContext) {
        val graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()

        // Only Merged edges are considered. All other edges stay untouched.
        val spurious = graph.edges()
            .filterIsInstance<Merged>()
            .filter { edge ->
                val endpoints = graph.incidentNodes(edge)
                // Merged edges must join frame values, or these casts throw ClassCastException.
                val value1 = endpoints.nodeU() as FrameValue
                val value2 = endpoints.nodeV() as FrameValue
                categoryOf(value1.type) != categoryOf(value2.type)
            }
            .toList()

        // Removal waits until toList has collected every edge, so graph.edges() is not read while
        // it changes.
        spurious.forEach { edge ->
            log.trace { "Remove spurious merge: ${graph.incidentNodes(edge)}" }
            graph.removeEdge(edge)
        }
    }
}
