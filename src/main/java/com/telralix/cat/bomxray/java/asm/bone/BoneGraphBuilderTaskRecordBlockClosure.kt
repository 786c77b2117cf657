/*
 * Formats a message embedding the captured block's string form on each invocation.
 */
package com.telralix.cat.bomxray.java.asm.bone

internal class BoneGraphBuilderTaskRecordBlockClosure(private val block: BonesBuilderContext.Block) : () -> Any? {
  override fun invoke(): Any? = "Record block: $block"
}
