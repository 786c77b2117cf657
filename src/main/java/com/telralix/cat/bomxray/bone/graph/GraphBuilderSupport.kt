/*
 * Gives graph builders shared helpers that each create one kind of edge entity and, when the
 * matching include flag is on, insert it between two nodes of the held mutable graph. Callers set
 * the public flags before building. Each helper returns the new edge whether or not it was added,
 * so subclasses can still use it. Subclasses implement build to produce the finished graph.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.maybeAddEdgeOfType
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag
import mu.KLogger
import mu.KotlinLogging

abstract class GraphBuilderSupport(graph: MutableGraph<NodeEntity, EdgeEntity>) {
    /**
     * Mutable so a subclass can swap the graph the helpers write into, since every add helper
     * reads it at call time.
     */
    protected var graph = graph

    protected val log: KLogger = KotlinLogging.logger(javaClass.name)

    /**
     * The include flags are read at each helper call, so changing one only affects edges added
     * afterwards.
     */
    var includeContains = true

    var includeMeta = true

    var includeScope = true

    var includeCreates = true

    var includeControl = true

    val includeThrows = true

    var includeData = true

    protected open fun addMetaEdge(source: NodeEntity, target: NodeEntity): Meta {
        return Meta().apply {
            if (includeMeta) {
                log.trace { "Add meta edge: $source -> $target" }

                // Meta and scope edges go through maybeAddEdgeOfType, while the other helpers call
                // addEdge directly.
                graph.maybeAddEdgeOfType(source, target, this)
            }
        }
    }

    protected open fun addScopeEdge(source: NodeEntity, target: NodeEntity): Scope {
        return Scope().apply {
            if (includeScope) {
                log.trace { "Add scope edge: $source -> $target" }

                graph.maybeAddEdgeOfType(source, target, this)
            }
        }
    }

    protected open fun addCreatesEdge(source: NodeEntity, target: NodeEntity): Creates {
        return Creates().apply {
            if (includeCreates) {
                log.trace { "Add creates edge: $source -> $target" }

                graph.addEdge(source, target, this)
            }
        }
    }

    protected open fun addContainsEdge(source: NodeEntity, target: NodeEntity): Contains {
        return Contains().apply {
            if (includeContains) {
                log.trace { "Add contains edge: $source -> $target" }

                graph.addEdge(source, target, this)
            }
        }

    }

    protected open fun addControlEdge(source: NodeEntity, target: NodeEntity): Control {
        return Control().apply {
            // The tag is set before the include check, so the returned edge is tagged even when it
            // is left out of the graph.
            tag(ControlTags.PREFIX)
            if (includeControl) {
                log.trace { "Add control edge: $source -> $target" }

                graph.addEdge(source, target, this)
            }
        }
    }

    protected open fun addThrowsEdge(source: NodeEntity, target: NodeEntity): Throws {
        return Throws().apply {
            tag(ControlTags.PREFIX)
            if (includeThrows) {
                log.trace { "Add throws edge: $source -> $target" }

                graph.addEdge(source, target, this)
            }
        }
    }

    protected open fun addDataEdge(source: NodeEntity, target: NodeEntity): Data {
        return Data().apply {
            tag(DataTags.PREFIX)
            if (includeData) {
                log.trace { "Add data edge: $source -> $target" }

                graph.addEdge(source, target, this)
            }
        }
    }

    abstract fun build(): Graph<NodeEntity, EdgeEntity>
}
