package com.telralix.cat.bomxray.graph.schema

import kotlin.reflect.KClass

/**
 * Schema details of a node class.
 */
class NodeMetadata<N : Any, E : Any>(
    type: KClass<out N>,
    labels: Set<String>,
    properties: Map<String, PropertyMetadata>
) : EntityMetadata<N>(EntityKind.NODE, type, labels, properties)
