/*
 * Wraps an ASM bytecode instruction as a skeleton graph node, recording its position index and the
 * block label it belongs to. At construction it also keeps the opcode and, for local-variable
 * instructions, the variable slot. IINC instructions are rejected at construction, so they must be
 * rewritten before nodes are built.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.IincInsnNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * A [SkeletonNode] representing a bytecode instruction.
 *
 */
@Node(labels = [Instruction.LABEL])
open class Instruction(
    val instruction: AbstractInsnNode,
    val index: Int,
    val block: BoneLabel
) : SkeletonNode() {
  /**
   * slotOf runs during construction, so building an Instruction from an IincInsnNode throws. For
   * example, an ILOAD of local 2 gives slot 2.
   */
  val slot = slotOf(instruction) // Valid for VarInsnNode (or null)
  val opcode = instruction.opcode

  companion object {
    const val LABEL = "Instruction"

    internal fun slotOf(instruction: AbstractInsnNode): Int? {
      // check throws IllegalStateException. IINC also addresses a local variable but is not a
      // VarInsnNode, so it is refused rather than given a null slot.
      check(instruction !is IincInsnNode) { "Unexpected IINC instruction; IINC instructions should be replaced" }

      return when (instruction) {
        is VarInsnNode -> instruction.`var`
        else -> null
      }
    }
  }

  /**
   * The instruction is rendered through the diagnostic helper rather than the ASM node's own
   * toString.
   */
  override fun toString(): String {
    return ToStringBuilder.create(this::class)
        .add("instruction", BasicDiagnosticHelper.describe(this.instruction))
        .add("index", index)
        .add("block", block)
        .build()
  }

}
