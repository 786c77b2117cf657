/*
 * A predicate that checks whether an Instruction's wrapped ASM node has an entry in the given
 * node-to-values map.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.java.asm.instruction.Instruction
import com.telralix.cat.bomxray.java.asm.instruction.OperationFrameValue

import org.objectweb.asm.tree.AbstractInsnNode

internal class InstructionsTransformTaskResolveValuesValuesValuesOrderedByInstructionClosure3(
    private val instructionToValues: Map<AbstractInsnNode, List<OperationFrameValue>>
) : (Instruction) -> Boolean {
    /**
     * Only key presence is checked, so a node mapped to an empty list still passes;
     * AbstractInsnNode keys compare by identity.
     */
    override fun invoke(instruction: Instruction) =
        instructionToValues.containsKey(instruction.instruction)
}
