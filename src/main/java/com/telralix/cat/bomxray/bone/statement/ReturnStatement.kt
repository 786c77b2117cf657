/*
 * Ends the current path with an optional value, which is the statement's only operand, and reports
 * that control does not fall through.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node

@Node(labels = ["Statement"])
class ReturnStatement(
    val value: BoneValue?) : BoneStatement()
{
    /**
     * Is an empty list when value is null, so callers see a return with no value as a statement
     * with no operands.
     */
    override val values: List<BoneValue> = listOfNotNull(value)

    override var fallsThrough: Boolean = false
        private set

    override fun toString() =
        ToStringBuilder.create(this::class)
            .add("value", value)
            .build()
}
