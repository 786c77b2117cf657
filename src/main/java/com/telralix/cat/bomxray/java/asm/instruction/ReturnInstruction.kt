package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * Wraps a `*RETURN` instruction; its control flows to the sentinel exit label.
 */
@Node(labels = ["Instruction"])
class ReturnInstruction(
    instruction: AbstractInsnNode,
    index: Int,
    block: BoneLabel
) : Instruction(instruction, index, block)
