/*
 * Holds a graph as a serializable node set plus edges carrying their endpoints, for Jackson.
 * create copies a graph into this form and applyTo replays it, nodes before edges.
 */
package com.telralix.cat.bomxray.graph.jackson

import com.fasterxml.jackson.core.type.TypeReference
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import java.io.Serializable

data class GraphDocument<N, E>(val nodes: Set<N>, val edges: List<EdgeContainer<N, E>>) : Serializable {
    fun applyTo(graph: MutableGraph<N, E>): MutableGraph<N, E> {
        nodes.forEach { graph.addNode(it) }
        edges.forEach { graph.addEdge(it.nodeU, it.nodeV, it.edge) }
        return graph
    }

    companion object {
        /**
         * Keeps the generic type at runtime so Jackson can read documents of schema entities.
         */
        val TYPE = object : TypeReference<GraphDocument<NodeEntity, EdgeEntity>>() {}

        fun <N : Any, E : Any> create(graph: Graph<N, E>): GraphDocument<N, E> = with(graph) {
            val nodes = nodeSet()
            val edges = edges().map {
                val endpoints = incidentNodes(it)
                val nodeU: N = endpoints.nodeU()
                val nodeV: N = endpoints.nodeV()
                // Every endpoint must be in the node set; otherwise check throws
                // IllegalStateException and no document is built.
                check(nodeU in nodes)
                check(nodeV in nodes)
                EdgeContainer(it, nodeU, nodeV)
            }.toList()

            GraphDocument(nodes, edges)
        }
    }
}
