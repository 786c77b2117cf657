package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * The null constant; there is no null kind, so it counts as a constant.
 */
@Node(labels = [BoneValue.LABEL])
class NullValue(type: Type) : BoneValue(Kind.constant, type)
{
    /**
     * Shows kind and type only; the type tells nulls of different types apart.
     */
    override fun toString() =
        ToStringBuilder.create(this)
            .add("kind", kind)
            .add("type", type)
            .build()
}
