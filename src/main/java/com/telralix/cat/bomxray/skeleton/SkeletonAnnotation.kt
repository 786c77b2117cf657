package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

/**
 * An annotation on a class or member; equal annotations (same name and values) collapse in sets.
 */
@Node(labels = [SkeletonAnnotation.LABEL])
class SkeletonAnnotation : SkeletonNode() {
    companion object {
        const val LABEL = "Annotation"
    }

    /**
     * equals and hashCode read name, so it must be set before the annotation enters a set.
     */
    lateinit var name: ClassName

    var values: Map<String, Any>? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SkeletonAnnotation) return false
        return name == other.name && values == other.values
    }

    /**
     * A null values map hashes as 0, matching equals on name and values.
     */
    override fun hashCode(): Int = 31 * name.hashCode() + (values?.hashCode() ?: 0)

    override fun toString(): String = "@$name${values ?: ""}"
}
