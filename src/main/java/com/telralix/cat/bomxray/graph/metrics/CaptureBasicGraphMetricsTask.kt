/*
 * Reads the graph that the accessor returns for the task context and records counters on it. It
 * first records the total node and edge counts, then one counter for each schema type, sized by
 * how many entities the graph's type index finds for that class.
 */
package com.telralix.cat.bomxray.graph.metrics

import com.telralix.cat.bomxray.common.metrics.counter
import com.telralix.cat.bomxray.common.metrics.inc
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.schema

/**
 * Emits basic metrics for the graph structure: node and edge count, and the number of entities per schema type.
 */
class CaptureBasicGraphMetricsTask(
    private val graphAccess: (TaskContext) -> Graph<out Any, out Any>,
) : Task {
    override fun run(context: TaskContext) {
        val metrics = context.metrics

        val graph = graphAccess(context)
        val schema = graph.schema
        val types = graph.types

        metrics.counter(Graph::class, "nodes").inc(graph.nodeCount)
        metrics.counter(Graph::class, "edges").inc(graph.edgeCount)

        schema.types.forEach { klass ->
            val md = schema.metadataOf(klass)
            // Each counter is keyed by the lowercased kind name and the type's primary label,
            // which is the first of its labels.
            val counter = metrics.counter(Graph::class, md.kind.name.lowercase(), md.label)
            val type = types.find(klass)
            counter.inc(type.count().toLong())
        }
    }
}
