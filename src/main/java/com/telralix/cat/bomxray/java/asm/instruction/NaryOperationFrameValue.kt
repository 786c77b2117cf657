/*
 * Graph node for a frame value produced by an instruction that takes several operands. The operand
 * frame values are given at construction and held in the mutable `values` property. `toString`
 * refers to those operands only by identity, through `Objects.identifyOf`.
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
 * Stored under two labels: `NaryOperation` and the shared `FrameValue` label. The `FrameValue`
 * label is the one other frame-value node classes also carry.
 */
@Node(labels=[NaryOperationFrameValue.LABEL, "FrameValue"])
class NaryOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
    override var values: List<FrameValue>
): OperationFrameValue(instruction, label, type) {

    /**
     * Each operand is rendered with `identifyOf` instead of its own `toString`. The text stays one
     * line per node rather than embedding every operand's full description.
     */
    override fun toString() =
        ToStringBuilder.create(this)
            .add("instruction", BasicDiagnosticHelper.describe(instruction))
            .add("label", label)
            .add("type", type)
            .add("values", values.joinToString { Objects.identifyOf(it) })
            .build()

    companion object {
        internal const val LABEL = "NaryOperation"
    }
}
