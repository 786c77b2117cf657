/*
 * Models the operand of a non-void return as a node labelled both ReturnOperation and FrameValue.
 * Its single operand sits in values, and toString shows the operand and the expected value through
 * Objects.identifyOf.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.Objects
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * The value a non-void `*RETURN` hands back: the returned operand [value], checked against the
 * method's [expected] return type.
 */
@Node(labels = [ReturnOperationFrameValue.LABEL, "FrameValue"])
class ReturnOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
    var value: FrameValue,
    val expected: FrameValue
) : OperationFrameValue(instruction, label, type) {
    companion object {
        const val LABEL = "ReturnOperation"
    }

    /**
     * Starts as a one-element list of the constructor's value; assigning value later does not
     * change this list, nor the reverse.
     */
    override var values: List<FrameValue> = listOf(value)

    override fun toString(): String = ToStringBuilder.create(this)
        .add("instruction", BasicDiagnosticHelper.describe(instruction))
        .add("label", label)
        .add("type", type)
        .add("value", Objects.identifyOf(value))
        .add("expected", Objects.identifyOf(expected))
        .build()
}
