/*
 * Produces a message giving only the block count, such as Record 3 blocks.
 */
package com.telralix.cat.bomxray.java.asm.bone

internal class BoneGraphBuilderTaskRecordBlocksClosure(private val blocks: List<BonesBuilderContext.Block>) : () -> Any? {
  override fun invoke(): Any? = "Record ${blocks.size} blocks"
}
