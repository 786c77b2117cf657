/*
 * Graph node for the value an instruction produces from a single frame value. It records the
 * instruction, its label, the result type and that operand, which is also exposed as the
 * one-element inherited values list.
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
 * A frame value that represents the result of a unary operation.
 */
@Node(labels = [(UnaryOperationFrameValue.LABEL), ("FrameValue")])
class UnaryOperationFrameValue(
  instruction: AbstractInsnNode,
  label: BoneLabel,
  type: JavaType,
  value: FrameValue
) : OperationFrameValue(instruction, label, type) {
  companion object {
    const val LABEL = "UnaryOperation"
  }

  var value = value

  /**
   * Captured at construction, so assigning a new value later leaves this list unchanged unless
   * values is replaced as well.
   */
  override var values: List<FrameValue> = listOf(this.value)

  override fun toString(): String {
    return ToStringBuilder.create(this)
      .add("instruction", BasicDiagnosticHelper.describe(instruction))
      .add("label", label)
      .add("type", type)
      .add("value", Objects.identifyOf(value))
      .build()
  }
}
