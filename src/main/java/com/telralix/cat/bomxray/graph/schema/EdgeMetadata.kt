package com.telralix.cat.bomxray.graph.schema

import com.telralix.cat.bomxray.graph.schema.constraint.EndpointEdgeConstraint
import kotlin.reflect.KClass

/**
 * Schema details of an edge class; with [constraints], an edge is allowed only between endpoints
 * that satisfy at least one of them.
 */
class EdgeMetadata<N : Any, E : Any>(
    type: KClass<out E>,
    labels: Set<String>,
    properties: Map<String, PropertyMetadata>,
    val constraints: List<EndpointEdgeConstraint<N, E>>
) : EntityMetadata<E>(EntityKind.EDGE, type, labels, properties)
