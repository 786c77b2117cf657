package com.telralix.cat.bomxray.graph.schema

/**
 * Root of all graph entities. Each entity carries a map of [EntityAttribute]s, e.g. its tags.
 */
interface Entity {
    /**
     * The tag helpers lock on this map while reading or writing it, so it must stay the same
     * instance.
     */
    val attributes: MutableMap<String, EntityAttribute>
}

/**
 * A graph node; its class is registered in a [Schema] and carries a [Node] annotation.
 */
interface NodeEntity : Entity

/**
 * A graph edge; its class is registered in a [Schema] and carries an [Edge] annotation.
 */
interface EdgeEntity : Entity

/**
 * Marker for values kept in [Entity.attributes].
 */
interface EntityAttribute

enum class EntityKind {
    NODE,
    EDGE
}
