/*
 * Collects node and edge metadata into two sets and passes them, together with five flags, to a
 * Schema when build() is called. node() and edge() each make a per-type metadata builder, run the
 * optional configure callback on it, and add the result. Both return this, so calls can be
 * chained. Equal metadata entries are kept once in each set.
 */
package com.telralix.cat.bomxray.graph.schema

import kotlin.reflect.KClass

import mu.KotlinLogging

class SchemaBuilder<N : Any, E : Any> {

    private val nodes = mutableSetOf<NodeMetadata<N, E>>()
    private val edges = mutableSetOf<EdgeMetadata<N, E>>()

    /**
     * The four validation and duplicate flags default to true. They are only read in build(), so
     * set them before calling it.
     */
    var nodeValidation = true

    var forbidDuplicateNodes = true

    var edgeValidation = true

    var forbidDuplicateEdges = true

    var automaticallyAddEdgeIncidentNodes = false

    fun node(type: KClass<out N>, configure: ((NodeMetadataBuilder<N, E>) -> Unit)? = null): SchemaBuilder<N, E> {
        val builder = NodeMetadataBuilder<N, E>(type)
        // The callback runs before build(), so labels or constraints it sets end up in the
        // metadata; a null callback leaves the builder's defaults.
        configure?.let { it(builder) }

        val md = builder.build()
        log.trace { "Node: type=${md.type.simpleName}, labels=${md.labels}" }
        nodes += md
        return this
    }

    fun edge(type: KClass<out E>, configure: ((EdgeMetadataBuilder<N, E>) -> Unit)? = null): SchemaBuilder<N, E> {
        val builder = EdgeMetadataBuilder<N, E>(type)
        configure?.let { it(builder) }

        val md = builder.build()
        log.trace { "Edge: type=${md.type.simpleName}, labels=${md.labels}, constraints: ${md.constraints}" }
        edges += md
        return this
    }

    fun build(): Schema<N, E> {
        // The arguments are positional, so their order must match Schema's constructor.
        return Schema(
            nodeValidation,
            forbidDuplicateNodes,
            edgeValidation,
            forbidDuplicateEdges,
            automaticallyAddEdgeIncidentNodes,
            nodes,
            edges,
        )
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
