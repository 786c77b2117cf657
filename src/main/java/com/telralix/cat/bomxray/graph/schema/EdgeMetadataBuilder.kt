package com.telralix.cat.bomxray.graph.schema

import com.telralix.cat.bomxray.graph.schema.constraint.EndpointEdgeConstraint
import com.telralix.cat.bomxray.graph.schema.constraint.EndpointEdgeConstraintBuilder
import kotlin.reflect.KClass
import kotlin.reflect.full.findAnnotation

/**
 * Builds [EdgeMetadata], taking labels from the [Edge] annotation unless set explicitly.
 */
class EdgeMetadataBuilder<N : Any, E : Any>(type: KClass<out E>) : EntityMetadataBuilder<E>(type) {
    private val constraints = mutableListOf<EndpointEdgeConstraint<N, E>>()

    /**
     * Adds an allowed pair of endpoints, e.g. `endpoints { nodeU = isa(A::class) }`.
     */
    fun endpoints(configure: EndpointEdgeConstraintBuilder<N, E>.() -> Unit) {
        // Each call adds one alternative. The validator accepts an edge when any constraint
        // matches, and with none it accepts any endpoints.
        constraints += EndpointEdgeConstraintBuilder<N, E>().apply(configure).build()
    }

    override fun findLabels(): Array<String>? = type.findAnnotation<Edge>()?.labels?.let { arrayOf(*it) }

    /**
     * The list is copied, so later endpoints calls leave built metadata unchanged.
     */
    override fun build(): EdgeMetadata<N, E> = EdgeMetadata(type, detectLabels(), detectProperties(), constraints.toList())
}
