/*
 * Graph node for a label instruction; its label is fixed, and LabelBlockSanity requires it to
 * equal the block the instruction belongs to.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper

import org.objectweb.asm.tree.AbstractInsnNode

/**
 * Represents a Label instruction, tracks the ASM label and BONE label.
 */
@Node(labels = ["Instruction"])
class LabelInstruction(
    instruction: AbstractInsnNode,
    index: Int,
    block: BoneLabel,
    val label: BoneLabel
) : Instruction(instruction, index, block) {

    /**
     * Prints the label next to the block, which makes a mismatch flagged by LabelBlockSanity
     * visible in its failure message.
     */
    override fun toString() = ToStringBuilder.create(this::class)
        .add("instruction", BasicDiagnosticHelper.describe(instruction))
        .add("index", index)
        .add("block", block)
        .add("label", label)
        .build()
}
