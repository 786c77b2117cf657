package com.telralix.cat.bomxray.graph.schema

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.TagsStringifier
import kotlin.reflect.KProperty1
import kotlin.reflect.full.createType
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.withNullability
import kotlin.reflect.KTypeProjection
import kotlin.reflect.jvm.javaGetter

/**
 * Builds [PropertyMetadata]: properties marked `@JsonIgnore` are ignored, tag collections use
 * [TagsStringifier] and all other values their `toString()`.
 */
class PropertyMetadataBuilder(private val property: KProperty1<Any, *>) {
    companion object {
        internal val tagCollectionType =
            Collection::class.createType(listOf(KTypeProjection.covariant(Tag::class.createType())))

        private val toStringStringifier = object : PropertyStringifier {
            override fun stringify(value: Any?): String? = value?.toString()
        }
    }

    private fun ignored(): Boolean =
        property.findAnnotation<JsonIgnore>()?.value == true ||
            property.getter.findAnnotation<JsonIgnore>()?.value == true ||
            property.javaGetter?.getAnnotation(JsonIgnore::class.java)?.value == true

    fun build(): PropertyMetadata {
        val stringifier = if (property.returnType.withNullability(false).isSubtypeOf(tagCollectionType)) {
            TagsStringifier()
        } else {
            toStringStringifier
        }
        return PropertyMetadata(property, ignored(), stringifier)
    }
}
