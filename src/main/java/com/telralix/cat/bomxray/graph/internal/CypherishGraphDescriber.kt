/*
 * Renders nodes and edges as Cypher-like pattern text from the schema's labels and properties; a
 * full edge joins both endpoint nodes around the edge.
 */
package com.telralix.cat.bomxray.graph.internal

import com.telralix.cat.bomxray.graph.schema.Schema

internal class CypherishGraphDescriber<N : Any, E : Any>(directed: Boolean, private val schema: Schema<N, E>) : GraphDescriber<N, E> {
    /**
     * Directed graphs draw (:A)-[:R]->(:B), undirected ones (:A)-[:R]-(:B).
     */
    private val edgeNodeVSeparator = if (directed) "->" else "-"

    private fun Any.labels() =
        schema.metadataOf(this).labels.joinToString(":")

    private fun Any.properties(): String =
        schema.metadataOf(this).properties.values.run {
            if (isNotEmpty())
                // With no properties nothing is added; one property x on labels A and B gives
                // (:A:B {x: <value>}).
                joinToString(prefix = " {", postfix = "}") { "${it.name}: ${it.valueAsString(this@properties)}" }
            else
                ""
        }


    override fun describeNode(node: N) =
        "(:${node.labels()}${node.properties()})"

    override fun describeEdge(edge: E) =
        "[:${edge.labels()}${edge.properties()}]"

    override fun describeEdge(nodeU: N, nodeV: N, edge: E) =
        "${describeNode(nodeU)}-${describeEdge(edge)}$edgeNodeVSeparator${describeNode(nodeV)}"
}
