/*
 * Graph node for the value an instruction produces from three frame values. It records the
 * instruction, its label, the result type and the three operands, which are exposed singly and, in
 * order, through the inherited values list.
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
 * A [FrameValue] that represents the result of a ternary operation.
 */
@Node(labels = [(TernaryOperationFrameValue.LABEL), ("FrameValue")])
class TernaryOperationFrameValue(
  instruction: AbstractInsnNode,
  label: BoneLabel,
  type: JavaType,
  value1: FrameValue,
  value2: FrameValue,
  value3: FrameValue
) : OperationFrameValue(instruction, label, type) {
  companion object {
    const val LABEL = "TernaryOperation"
  }

  var value1 = value1

  var value2 = value2

  var value3 = value3

  /**
   * Filled once at construction in operand order, so reassigning value1, value2 or value3 later
   * leaves this list unchanged unless values is set too.
   */
  override var values: List<FrameValue> = listOf(this.value1, this.value2, this.value3)

  override fun toString(): String {
    // Operands are shown through Objects.identifyOf rather than their own toString.
    return ToStringBuilder.create(this)
      .add("instruction", BasicDiagnosticHelper.describe(instruction))
      .add("label", label)
      .add("type", type)
      .add("value1", Objects.identifyOf(value1))
      .add("value2", Objects.identifyOf(value2))
      .add("value3", Objects.identifyOf(value3))
      .build()
  }
}
