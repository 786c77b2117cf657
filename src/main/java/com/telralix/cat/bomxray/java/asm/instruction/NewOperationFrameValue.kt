/*
 * Graph node for a frame value produced by an instruction that takes no operands. Its `values`
 * starts empty, and its `toString` omits them, showing only instruction, label and type.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * Carries the `NewOperation` label plus the shared `FrameValue` label used by the other
 * frame-value node classes.
 */
@Node(labels=[NewOperationFrameValue.LABEL, "FrameValue"])
class NewOperationFrameValue(
        instruction: AbstractInsnNode,
        label: BoneLabel,
        type: JavaType): OperationFrameValue(instruction, label, type) {
    /**
     * Starts as an empty list because the instruction consumes no frame values. It is a `var`, so
     * it can still be reassigned.
     */
    override var values: List<FrameValue> = listOf()

    override fun toString() =
            ToStringBuilder.create(this)
                    .add("instruction", BasicDiagnosticHelper.describe(instruction))
                    .add("label", label)
                    .add("type", type)
                    .build()

    companion object {
        internal const val LABEL = "NewOperation"
    }
}
