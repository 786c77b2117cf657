/*
 * Frame value for an instruction that copies one other frame value. The source is held in value
 * and also as the single element of values.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.Objects
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

@Node(CopyOperationFrameValue.LABEL, "FrameValue")
class CopyOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
    var value: FrameValue
) : OperationFrameValue(instruction, label, type) {

    /**
     * Filled once from the constructor's value, so later assignments to value do not change this
     * list.
     */
    override var values: List<FrameValue> = listOf(value)

    /**
     * The copied value is printed through Objects.identifyOf and the instruction through
     * BasicDiagnosticHelper.describe.
     */
    override fun toString(): String = ToStringBuilder.create(this)
        .add("instruction", BasicDiagnosticHelper.describe(instruction))
        .add("label", label)
        .add("type", type)
        .add("value", Objects.identifyOf(value))
        .build()

    companion object {
        // Label given to the Node annotation on this class.
        const val LABEL = "CopyOperation"
    }
}
