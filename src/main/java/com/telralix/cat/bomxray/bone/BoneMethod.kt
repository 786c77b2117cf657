/*
 * Graph node, labelled "Method", for a method identified by declaring class, name, parameter types
 * and return type.
 */
package com.telralix.cat.bomxray.bone

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * The descriptor and signature strings are built once at construction and kept out of Jackson
 * output. Parameters are rendered by each Type's toString, joined by "," with no space, while the
 * return and owner use their name.
 */
@Node(labels = [BoneMethod.LABEL])
class BoneMethod(
    val declaringClass: Type,
    val name: String,
    val parameters: List<Type>,
    val returns: Type
) : SkeletonNode() {
    companion object {
        const val LABEL = "Method"
    }

    /**
     * Raw method descriptor.
     */
    @JsonIgnore
    val descriptor = "(${parameters.joinToString(",")}):${returns.name}"

    /**
     * Raw method signature.
     */
    @JsonIgnore
    val signature = "${declaringClass.name}.${name}${descriptor}"

    /**
     * Shows only the precomputed signature.
     */
    override fun toString() = ToStringBuilder.create(this::class).add("signature", signature).build()
}
