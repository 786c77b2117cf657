/*
 * Statement that assigns value to variable. The target is itself a BoneValue and comes first in
 * values, and control falls through to the next statement.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node

//
// AssignStatement
//

@Node(labels = [BoneStatement.LABEL])
class AssignStatement(
    val variable: BoneValue,
    val value: BoneValue
): BoneStatement() {
    override val values = listOf(variable, value)
    override val fallsThrough = true
    override fun toString() = ToStringBuilder.create(this::class)
        .add("variable", variable)
        .add("value", value)
        .build()
}
