package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * A type used as an operand (class of a new, cast, instanceof or static receiver).
 */
@Node(labels = [BoneValue.LABEL])
class ReferenceValue(type: Type) : BoneValue(Kind.reference, type)
{
    /**
     * Shows kind and type only; the type is the whole operand, there is no value.
     */
    override fun toString() =
        ToStringBuilder.create(this)
            .add("kind", kind)
            .add("type", type)
            .build()
}
