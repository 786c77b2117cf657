/*
 * Unconditional jump to label with no operand values. Because fallsThrough is false, the target
 * label is its only successor rather than the next statement.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node

//
// GotoStatement
//

@Node(labels = [BoneStatement.LABEL])
class GotoStatement(
    val label: BoneLabel
): BoneStatement() {
    override val values: List<BoneValue> = listOf()
    override val fallsThrough = false
    override fun toString() = ToStringBuilder.create(this::class)
        .add("label", label)
        .build()
}
