/*
 * Graph node, labelled both Exception and FrameValue, for an exception value held in a slot; it
 * records the scope, the handler label and a finally flag, and takes its size from its type.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType

@Node(labels = [ExceptionFrameValue.LABEL, "FrameValue"])
data class ExceptionFrameValue(
    override val slot: Int,

    override val type: JavaType,

    val scope: BoneScope,

    val handler: BoneLabel,

    val finally: Boolean
) : WrappedFrameValue() {
  override fun getSize(): Int =
    OpcodeHelper.sizeOfType(type)

  /**
   * The finally flag is left out of the text form, but as a data class property it still counts in
   * equals and hashCode.
   */
  override fun toString(): String {
    return ToStringBuilder.create(this)
        .add("slot", slot)
        .add("type", type)
        .add("scope", scope)
        .add("handler", handler)
        .build()
  }

  companion object {
    const val LABEL = "Exception"
  }
}
