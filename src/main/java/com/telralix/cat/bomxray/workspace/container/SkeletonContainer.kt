/*
 * Represents a container as a graph node labelled by LABEL, carrying its id, optional package
 * coordinates and its skeleton classes; identity rests on the id alone.
 */
package com.telralix.cat.bomxray.workspace.container

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import com.github.packageurl.PackageURL as PackageUrl

@Node(labels = [SkeletonContainer.LABEL])
open class SkeletonContainer(

    val id: String,

    val coordinates: PackageUrl?,

    val classes: List<SkeletonClass>

) : SkeletonNode() {

    /**
     * Equality compares only id, so two instances with different coordinates or classes but the
     * same id are equal, which matches hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SkeletonContainer) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return ToStringBuilder.create(this)
            .add("id", id)
            .add("coordinates", coordinates)
            .add("classes", classes.size)
            .build()
    }

    companion object {
        const val LABEL = "Container"
    }
}
