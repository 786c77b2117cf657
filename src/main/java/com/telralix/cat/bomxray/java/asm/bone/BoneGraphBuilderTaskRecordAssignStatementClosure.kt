/*
 * Builds a message naming both captured values through their string forms, but only when invoked;
 * values a and b give LHS=a RHS=b.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.value.BoneValue

internal class BoneGraphBuilderTaskRecordAssignStatementClosure(
  private val lhs: BoneValue,
  private val rhs: BoneValue
) : () -> Any? {
  override fun invoke(): Any? = "Record assign-statement: LHS=${lhs} RHS=${rhs}"
}
