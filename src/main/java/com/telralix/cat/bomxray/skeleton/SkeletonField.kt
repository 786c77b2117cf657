/*
 * Graph node for a field, linked to its declaring class. Its name and descriptor must be assigned
 * before they are read, except in toString.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node

@Node(labels = [SkeletonField.LABEL])
open class SkeletonField : SkeletonBase() {
    companion object {
        const val LABEL = "Field"
    }

    lateinit var declaringClass: SkeletonClass

    lateinit var name: FieldName

    lateinit var descriptor: FieldDescriptor

    override fun toString(): String {
        // runCatching also covers a declaring class whose own name is still uninitialized, which
        // would throw; any failure prints `?`.
        val owner = if (this::declaringClass.isInitialized) runCatching { declaringClass.name.toString() }.getOrDefault("?") else "?"
        val name = if (this::name.isInitialized) name.toString() else "?"
        val type = if (this::descriptor.isInitialized) descriptor.type.toString() else "?"
        // With nothing set this prints `field ?.?: ?`.
        return "field $owner.$name: $type"
    }
}
