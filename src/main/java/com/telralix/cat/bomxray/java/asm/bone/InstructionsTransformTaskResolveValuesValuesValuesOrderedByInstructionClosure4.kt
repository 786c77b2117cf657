/*
 * Returns the list of OperationFrameValues that the given map holds for an Instruction's wrapped
 * ASM node.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.java.asm.instruction.Instruction
import com.telralix.cat.bomxray.java.asm.instruction.OperationFrameValue

import org.objectweb.asm.tree.AbstractInsnNode

internal class InstructionsTransformTaskResolveValuesValuesValuesOrderedByInstructionClosure4(
    private val instructionToValues: Map<AbstractInsnNode, List<OperationFrameValue>>
): (Instruction) -> List<OperationFrameValue> {
    /**
     * getValue throws NoSuchElementException when the node is absent, so pass only instructions
     * the map contains, such as those accepted by the containsKey predicate above.
     */
    override fun invoke(instruction: Instruction) = instructionToValues.getValue(instruction.instruction)
}
