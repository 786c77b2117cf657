/*
 * Statement wrapping a StandardInvokeExpression. The expression is itself a BoneValue and is the
 * single entry in values, and control falls through to the next statement afterwards.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node

//
// InvokeStatement
//

@Node(labels = [BoneStatement.LABEL])
class InvokeStatement(
    val expression: StandardInvokeExpression
): BoneStatement() {
    override val values: List<BoneValue> = listOf(expression)
    override val fallsThrough = true
    override fun toString() = ToStringBuilder.create(this::class)
        .add("expression", expression)
        .build()
}
