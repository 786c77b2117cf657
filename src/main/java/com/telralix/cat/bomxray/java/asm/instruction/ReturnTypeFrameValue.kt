/*
 * Graph node that pairs a method's return JavaType with the frame value contract, reporting no
 * slot and a size taken from the type.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * FrameValue wrapping a return [type]; it has no slot.
 */
@Node(labels = [ReturnTypeFrameValue.LABEL, "FrameValue"])
class ReturnTypeFrameValue(
    override val type: JavaType,
) : WrappedFrameValue() {
    companion object {
        const val LABEL = "ReturnType"
    }

    override val slot: Int? = null

    /**
     * Size comes from OpcodeHelper.sizeOfType, not from a slot.
     */
    override fun getSize(): Int =
        OpcodeHelper.sizeOfType(type)

    override fun toString(): String {
        return ToStringBuilder.create(this).add("type", type).build()
    }
}
