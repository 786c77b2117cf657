/*
 * Base for frame values tied to one bytecode instruction. The slot is fixed at construction by
 * Instruction.slotOf. The size is computed from the current type on each call, so long and double
 * report 2.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

abstract class OperationFrameValue(
    val instruction: AbstractInsnNode,
    val label: BoneLabel,
    open override val type: JavaType,
) : WrappedFrameValue() {
    override val slot = Instruction.slotOf(instruction)
    override fun getSize(): Int = OpcodeHelper.sizeOfType(type)
    abstract var values: List<FrameValue>
}
