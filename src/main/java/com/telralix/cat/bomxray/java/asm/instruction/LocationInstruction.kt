/*
 * Graph node for an instruction that carries a BoneLocation, kept with the base instruction's
 * index and block.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper

import org.objectweb.asm.tree.AbstractInsnNode

@Node(labels = ["Instruction"])
class LocationInstruction(
    instruction: AbstractInsnNode,
    index: Int,
    block: BoneLabel,
    val location: BoneLocation
) : Instruction(instruction, index, block) {
    /**
     * Adds the location after the base fields; the raw instruction is rendered by the diagnostic
     * helper.
     */
    override fun toString() = ToStringBuilder.create(this::class)
        .add("instruction", BasicDiagnosticHelper.describe(instruction))
        .add("index", index)
        .add("block", block)
        .add("location", location)
        .build()
}
