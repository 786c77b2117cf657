package com.telralix.cat.bomxray.graph.export.graphml

import com.telralix.cat.bomxray.graph.schema.EntityKind
import com.telralix.cat.bomxray.graph.schema.EntityMetadata
import com.telralix.cat.bomxray.graph.schema.PropertyMetadata
import com.telralix.cat.bomxray.graph.schema.PropertyMetadataBuilder
import kotlin.reflect.KClass
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.withNullability

/**
 * How one entity property is declared as a GraphML `<key>`.
 */
class GraphMLPropertyMetadata(val schema: Schema) {
    /**
     * The key declaration; [key] is left out of equality, as it is renamed after the schemas are
     * collected (e.g. `version_0`).
     */
    data class Schema(
        val name: String,
        val kind: EntityKind,
        val type: GraphMLAttributeType,
        val list: GraphMLAttributeType?,
    ) {
        /**
         * Starts as the property name. Because it is declared outside the constructor, renaming it
         * never changes equals or hashCode.
         */
        var key: String = name
    }

    companion object {
        private val types: Map<KClass<*>, GraphMLAttributeType> = mapOf(
            Boolean::class to GraphMLAttributeType.BOOLEAN,
            Byte::class to GraphMLAttributeType.INT,
            Short::class to GraphMLAttributeType.INT,
            Int::class to GraphMLAttributeType.INT,
            Long::class to GraphMLAttributeType.LONG,
            Float::class to GraphMLAttributeType.FLOAT,
            Double::class to GraphMLAttributeType.DOUBLE,
        )

        /**
         * Numbers and booleans keep their GraphML type; tag collections become string lists; all else
         * is a string.
         */
        fun create(metadata: EntityMetadata<*>, property: PropertyMetadata): GraphMLPropertyMetadata {
            // Nullability is dropped so Int? maps like Int, and a nullable tag collection still
            // passes the subtype check.
            val returnType = property.property.returnType.withNullability(false)
            // Lookup is by exact class, so any type not listed, such as BigDecimal, falls back to
            // STRING.
            val type = types[returnType.classifier] ?: GraphMLAttributeType.STRING
            // A tag collection also gets STRING from the line above; list marks its elements as
            // strings.
            val list = if (returnType.isSubtypeOf(PropertyMetadataBuilder.tagCollectionType)) GraphMLAttributeType.STRING else null
            return GraphMLPropertyMetadata(Schema(property.name, metadata.kind, type, list))
        }
    }
}
