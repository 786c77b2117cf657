/*
 * Base type for every operand, carrying a Kind and a Type.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import com.telralix.cat.bomxray.skeleton.type.Type

@Node(labels = [BoneValue.LABEL])
abstract class BoneValue protected constructor(
    val kind: Kind,
    val type: Type) : SkeletonNode()
{
    init {
        // Runs in the base constructor, so every subclass instance is tagged before its own
        // initializers run.
        this tag DataTags.PREFIX
    }

    override fun toString() =
        ToStringBuilder.create(this)
            .add("kind", kind)
            .add("type", type)
            .build()

    /**
     * Each subclass passes a fixed constant here, for example ConstantValue passes constant.
     */
    enum class Kind { variable, exception, constant, reference, expression }

    companion object {
        const val LABEL = "Value"
    }
}
