/*
 * Holds the frame value produced by an instruction that combines two operand frame values. The
 * instruction, label and result type go to the parent class, and the two operands are kept in
 * their own fields and again in the values list.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.Objects
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

@Node(labels = ["BinaryOperation", "FrameValue"])
internal class BinaryOperationFrameValue(
        instruction: AbstractInsnNode,
        label: BoneLabel,
        type: JavaType,
        value1: FrameValue,
        value2: FrameValue)
    : OperationFrameValue(instruction, label, type) {

    var value1 = value1
    var value2 = value2

    /**
     * The list is built once from the constructor arguments, so reassigning value1 or value2 later
     * does not change it, nor the reverse.
     */
    override var values: List<FrameValue> = listOf(value1, value2)

    /**
     * The operands are passed through Objects.identifyOf rather than printed by their own
     * toString.
     */
    override fun toString(): String = ToStringBuilder.create(this)
        .add("instruction", BasicDiagnosticHelper.describe(instruction))
        .add("label", label)
        .add("type", type)
        .add("value1", Objects.identifyOf(value1))
        .add("value2", Objects.identifyOf(value2))
        .build()

    companion object {
        const val LABEL = "BinaryOperation"
    }
}
