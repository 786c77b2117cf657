/*
 * Conditional branch on condition to label. Because fallsThrough is true, control may also reach
 * the next statement. Only the condition is an operand; the label is not among the values.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node

//
// IfStatement
//

@Node(labels = [BoneStatement.LABEL])
class IfStatement(
    val condition: BoneValue,
    val label: BoneLabel
): BoneStatement() {
    override val values= listOf(condition)
    override val fallsThrough = true
    override fun toString() = ToStringBuilder.create(this::class)
        .add("condition", condition)
        .add("label", label)
        .build()
}
