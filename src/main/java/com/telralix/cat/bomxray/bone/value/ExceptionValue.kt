/*
 * Operand whose kind is exception, naming the label of the handler it belongs to.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * No equals override here, so equality comes from SkeletonNode.
 */
@Node(labels = [BoneValue.LABEL])
class ExceptionValue(
    type: Type,
    val handler: BoneLabel) : BoneValue(Kind.exception, type)
{
    override fun toString() =
        ToStringBuilder.create(this)
            .add("kind", kind)
            .add("type", type)
            .add("handler", handler)
            .build()
}
