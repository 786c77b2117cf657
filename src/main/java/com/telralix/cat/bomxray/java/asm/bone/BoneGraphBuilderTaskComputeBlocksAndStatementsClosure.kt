/*
 * Returns the same constant message text every time it is invoked.
 */
package com.telralix.cat.bomxray.java.asm.bone

internal object BoneGraphBuilderTaskComputeBlocksAndStatementsClosure : () -> Any? {
  override fun invoke(): Any? = "Compute blocks and statements"
}
