/*
 * Throws value and optionally links a BoneExceptionHandler, with value as its only operand and no
 * fall-through.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node

@Node(labels = ["Statement"])
class ThrowStatement(
    val value: BoneValue,
    val handler: BoneExceptionHandler?) : BoneStatement()
{
    /**
     * Handler stays out of this list because it is not a BoneValue.
     */
    override val values: List<BoneValue> = listOf(value)

    override var fallsThrough: Boolean = false
        private set

    override fun toString() =
        ToStringBuilder.create(this::class)
            .add("value", value)
            .add("handler", handler)
            .build()
}
