/*
 * Base class for values held in instruction frames, both a skeleton graph node and an ASM analysis
 * Value. Subclasses supply slot and type. The bone-value accessors and attach throw
 * UnsupportedOperationException unless overridden.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import org.objectweb.asm.tree.analysis.Value

abstract class FrameValue : SkeletonNode(), Value {

    companion object {
        const val LABEL = "FrameValue"

        fun get(source: List<FrameValue>): List<BoneValue> {
            return when {
                // Each element's get() is called in order, so one element that does not override
                // get makes the whole call throw.
                source.isEmpty() -> emptyList()
                else -> source.map { v -> v.get() }
            }
        }
    }

    open val isAttached: Boolean = false

    abstract val slot: Int?

    abstract val type: JavaType

    open fun get(): BoneValue {
        throw UnsupportedOperationException()
    }

    open fun getOrNull(): BoneValue? {
        throw UnsupportedOperationException()
    }

    open fun attach(value: BoneValue?) {
        throw UnsupportedOperationException()
    }
}
