package com.telralix.cat.bomxray.graph.schema

import kotlin.reflect.KClass

/**
 * The node and edge classes a graph may hold, with their labels and properties, and the checks
 * [SchemaGraphValidator] applies.
 */
class Schema<N : Any, E : Any>(
    val nodeValidation: Boolean,
    val forbidDuplicateNodes: Boolean,
    val edgeValidation: Boolean,
    val forbidDuplicateEdges: Boolean,
    val automaticallyAddEdgeIncidentNodes: Boolean,
    val nodes: Set<NodeMetadata<N, E>>,
    val edges: Set<EdgeMetadata<N, E>>,
) {
    /**
     * Keyed by exact class, so a subclass of a registered type is not found.
     */
    private val nodeMetadata: Map<KClass<*>, NodeMetadata<N, E>> = nodes.associateBy { it.type }

    private val edgeMetadata: Map<KClass<*>, EdgeMetadata<N, E>> = edges.associateBy { it.type }

    /**
     * Every registered node and edge class.
     */
    val types: Set<KClass<out Any>> = nodeMetadata.keys + edgeMetadata.keys

    fun nodeMetadataOrNull(type: KClass<*>): NodeMetadata<N, E>? = nodeMetadata[type]

    fun edgeMetadataOrNull(type: KClass<*>): EdgeMetadata<N, E>? = edgeMetadata[type]

    /**
     * Nodes are tried first, so a class registered as both gets node metadata. An unregistered
     * class throws IllegalStateException.
     */
    fun metadataOf(type: KClass<*>): EntityMetadata<*> =
        nodeMetadata[type] ?: edgeMetadata[type] ?: error("Type not in schema: ${type.qualifiedName}")

    /**
     * Looks up the metadata of the entity's own class.
     */
    fun metadataOf(entity: Any): EntityMetadata<*> = metadataOf(entity::class)

    companion object
}
