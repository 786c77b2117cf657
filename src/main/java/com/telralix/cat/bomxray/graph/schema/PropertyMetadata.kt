package com.telralix.cat.bomxray.graph.schema

import kotlin.reflect.KProperty1

/**
 * Details about an entity property.
 */
class PropertyMetadata(
    /**
     * The underlying [KProperty1] for the field.
     */
    val property: KProperty1<Any, *>,
    /**
     * Whether the property should be ignored.
     */
    val ignore: Boolean,
    /**
     * Stringifier for property values.
     */
    private val stringifier: PropertyStringifier
) {
    /**
     * Property name as seen by the outside world.
     */
    val name: String
        get() = property.name

    /**
     * Get the value of the property for the given entity.
     */
    fun value(entity: Any): Any? = property.get(entity)

    /**
     * Get a string representation of the given value, or null when the value is null.
     */
    fun stringify(value: Any?): String? =
        if (value != null) stringifier.stringify(value) else null

    /**
     * Get a string representation of the property value for the given entity.
     */
    fun valueAsString(entity: Any): String? = stringify(value(entity))
}
