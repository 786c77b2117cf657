/*
 * Checks each node and edge against the schema and throws IllegalArgumentException on any breach.
 * The graph comes from attached and goes in detached; while none is attached, the duplicate checks
 * pass and no endpoints are added. Edges are checked for type and endpoints first, then for
 * duplicates, and only then are both endpoints handed to maybeAddNode, and only on a MutableGraph,
 * so a rejected edge never reaches that step.
 */
package com.telralix.cat.bomxray.graph.schema

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.GraphValidator
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.maybeAddNode

/**
 * Rejects, with IllegalArgumentException, nodes and edges the [schema] does not allow.
 */
class SchemaGraphValidator<N : Any, E : Any>(private val schema: Schema<N, E>) : GraphValidator<N, E> {
    private var graph: Graph<N, E>? = null

    override fun attached(graph: Graph<N, E>) {
        this.graph = graph
    }

    override fun detached(graph: Graph<N, E>) {
        // Identity check: detaching some other graph leaves the current one attached.
        if (this.graph === graph) {
            this.graph = null
        }
    }

    override fun validateNode(node: N) {
        if (schema.nodeValidation) {
            requireNotNull(schema.nodeMetadataOrNull(node::class)) { "Node type not in schema: ${node::class.qualifiedName}" }
        }
        if (schema.forbidDuplicateNodes) {
            require(graph?.containsNode(node) != true) { "Duplicate node: $node" }
        }
    }

    override fun validateEdge(nodeU: N, nodeV: N, edge: E) {
        if (schema.edgeValidation) {
            val md = requireNotNull(schema.edgeMetadataOrNull(edge::class)) {
                "Edge type not in schema: ${edge::class.qualifiedName}"
            }
            // An edge class with no constraints allows any endpoints; otherwise one matching
            // constraint is enough.
            require(md.constraints.isEmpty() || md.constraints.any { it.test(nodeU, nodeV, edge) }) {
                "Edge endpoints not allowed by ${md.constraints}: $nodeU -> $nodeV"
            }
        }
        if (schema.forbidDuplicateEdges) {
            require(graph?.containsEdge(edge) != true) { "Duplicate edge: $edge" }
        }
        if (schema.automaticallyAddEdgeIncidentNodes) {
            (graph as? MutableGraph<N, E>)?.apply {
                maybeAddNode(nodeU)
                maybeAddNode(nodeV)
            }
        }
    }
}
