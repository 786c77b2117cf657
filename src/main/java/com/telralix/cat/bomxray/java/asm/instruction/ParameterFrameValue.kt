/*
 * Models a method parameter as a frame value, stored under the Parameter and FrameValue labels,
 * whose size comes from OpcodeHelper for its JavaType.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * A [FrameValue] associated with a method parameter
 */
@Node(labels = [ParameterFrameValue.LABEL, "FrameValue"])
class ParameterFrameValue(val instanceMethod : Boolean, val index : Int, override val type: JavaType) : WrappedFrameValue() {

    /**
     * The slot is the index exactly as given; instanceMethod does not shift it.
     */
    override val slot: Int = index

    override fun getSize(): Int =
        OpcodeHelper.sizeOfType(type)

    override fun toString() = ToStringBuilder.create(this)
        .add("instanceMethod", instanceMethod)
        .add("index", index)
        .add("type", type)
        .build()

    companion object {
        const val LABEL = "Parameter"
    }
}
