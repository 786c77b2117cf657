package com.telralix.cat.bomxray.graph.schema

import mu.KotlinLogging
import kotlin.reflect.KClass
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties

/**
 * Construct a [EntityMetadata] for a given type.
 */
abstract class EntityMetadataBuilder<T : Any>(
    var type: KClass<out T>,
) {
    companion object {
        private val log = KotlinLogging.logger {}

        /**
         * These names are skipped during property detection, so entity properties never use them.
         */
        private val forbiddenPropertyNames = setOf("label", "labels", "id")

        // labels beyond this count only produce a warning
        private const val maximumLabelCount = 4
    }

    /**
     * Optionally apply explicit labels for the entity.
     */
    var labels: Set<String>? = null

    /**
     * Find explicit labels for the entity from the type.
     *
     * Implemented by subclasses.
     */
    protected abstract fun findLabels(): Array<String>?

    /**
     * Detect and return labels for the entity, either from [labels] or [findLabels].
     */
    protected fun detectLabels(): Set<String> {
        // An explicit labels value wins; findLabels is consulted only when none was set, and its
        // result is stored back into labels.
        if (labels == null) {
            labels = findLabels()?.toSet()
        }

        val value = labels

        // Both a null result and an empty set stop the build, since label takes the first element
        // and would fail on an empty set.
        if (value.isNullOrEmpty()) {
            error("Unable to detect entity labels for: $type")
        }

        // Too many labels only warns; the full set is still returned.
        if (value.size > maximumLabelCount) {
            log.warn { "Exceeded maximum label count of $maximumLabelCount: $labels" }
        }

        return value
    }

    /**
     * Detect properties and attempt to build [PropertyMetadata] for each suitable property
     * of the type.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun detectProperties(): Map<String, PropertyMetadata> =
        (type as KClass<Any>).memberProperties
            .filter { property ->
                val forbidden = property.name in forbiddenPropertyNames
                // Forbidden properties are logged at trace level before the filter below drops
                // them.
                if (forbidden) {
                    log.trace { "Ignoring forbidden property: $property" }
                }
                // Ignore private access properties
                (property.visibility != KVisibility.PRIVATE) &&
                        // And any forbidden names
                        !forbidden
            }
            .map { PropertyMetadataBuilder(it).build() }
            .filter { !it.ignore }
            .associateBy { it.name }

    /**
     * Subclasses are expected to combine detectLabels and detectProperties here.
     */
    abstract fun build(): EntityMetadata<out T>
}
