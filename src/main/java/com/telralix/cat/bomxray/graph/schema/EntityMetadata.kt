package com.telralix.cat.bomxray.graph.schema

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import kotlin.reflect.KClass
import kotlin.reflect.full.allSuperclasses
import kotlin.reflect.full.isSubclassOf

/**
 * Details about an entity in a [Graph].
 */
open class EntityMetadata<T : Any>(
    val kind: EntityKind,
    val type: KClass<out T>,
    val labels: Set<String>,
    val properties: Map<String, PropertyMetadata>
) {
    /**
     * Returns all types for an entity, including [type].
     */
    @Suppress("UNCHECKED_CAST")
    val types: Set<KClass<out T>> by lazy {
        // The set starts with type itself and adds every superclass that type is a subclass of,
        // so a type's own entry is never lost.
        mutableSetOf<KClass<out T>>(type).also { set ->
            type.allSuperclasses
                .filter { type.isSubclassOf(it) }
                .forEach { set.add(it as KClass<out T>) }
        }
    }

    /**
     * Returns the primary label for an entity.
     */
    val label = labels.first()

    /**
     * Properties are left out, so two metadata objects with the same type and labels print alike.
     */
    override fun toString(): String =
        ToStringBuilder.create(this::class)
            .add("type", type)
            .add("labels", labels)
            .build()
}
