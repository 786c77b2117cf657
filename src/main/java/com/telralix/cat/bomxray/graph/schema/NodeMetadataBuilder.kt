package com.telralix.cat.bomxray.graph.schema

import kotlin.reflect.KClass
import kotlin.reflect.full.findAnnotation

/**
 * Builds [NodeMetadata], taking labels from the [Node] annotation unless set explicitly.
 */
class NodeMetadataBuilder<N : Any, E : Any>(type: KClass<out N>) : EntityMetadataBuilder<N>(type) {
    /**
     * Copies the annotation's labels into a new array. Returns null when the class has no Node
     * annotation.
     */
    override fun findLabels(): Array<String>? = type.findAnnotation<Node>()?.labels?.let { arrayOf(*it) }

    override fun build(): NodeMetadata<N, E> = NodeMetadata(type, detectLabels(), detectProperties())
}
