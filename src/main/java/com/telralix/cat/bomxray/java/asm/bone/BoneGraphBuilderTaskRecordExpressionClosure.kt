/*
 * Produces a message with the captured expression's string form, building the text anew on each
 * call.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression

internal class BoneGraphBuilderTaskRecordExpressionClosure(private val expression: BoneExpression) : () -> Any? {
  override fun invoke(): Any? = "Record expression: $expression"
}
