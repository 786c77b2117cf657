/*
 * Formats a message that pairs a statement with its block, rendering both through string templates
 * each time it is invoked.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.statement.BoneStatement

internal class BoneGraphBuilderTaskRecordStatementClosure(
  private val statement: BoneStatement,
  private val block: BonesBuilderContext.Block
) : () -> Any? {
  override fun invoke(): Any? = "Record statement: $statement; block=$block"
}
