/*
 * Logs each node and edge change reported to it as one line at a fixed level, with the describer
 * supplying the text for the graph objects involved.
 */
package com.telralix.cat.bomxray.graph.internal

import com.telralix.cat.bomxray.common.log.Level
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.GraphListener
import org.slf4j.Logger

internal class LoggingGraphListener<N : Any, E : Any>(
    private val describer: GraphDescriber<N, E>,
    private val logger: Logger,
    private val level: Level
) : GraphListener<N, E> {
    /**
     * The message lambda is inlined and only invoked once the level is enabled, so describing
     * objects costs nothing when logging is off.
     */
    private inline fun log(message: () -> String) {
        if (level.isEnabled(logger))
            level.log(logger, message())
    }

    override fun nodeAdded(node: N) = log {
        "Node added: ${describer.describeNode(node)}"
    }

    override fun nodeRemoved(node: N) = log {
        "Node removed: ${describer.describeNode(node)}"
    }

    override fun edgeAdded(nodeU: N, nodeV: N, edge: E) = log {
        "Edge added: ${describer.describeEdge(nodeU, nodeV, edge)}"
    }

    override fun edgeRemoved(edge: E) = log {
        "Edge removed: ${describer.describeEdge(edge)}"
    }
}
