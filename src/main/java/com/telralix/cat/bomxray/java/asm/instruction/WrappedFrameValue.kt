package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.value.BoneValue

/**
 * A [FrameValue] that can be bound to the [BoneValue] resolved for it. Binding `null` also counts:
 * the value is then known to resolve to nothing.
 */
abstract class WrappedFrameValue : FrameValue() {
    /**
     * Kept apart from value so that attaching null still marks the value as resolved.
     */
    private var attached = false

    private var value: BoneValue? = null

    override val isAttached: Boolean
        get() = attached

    override fun attach(value: BoneValue?) {
        this.value = value
        attached = true
    }

    override fun getOrNull(): BoneValue? = value

    /**
     * Throws for null, attached or not; use isAttached and getOrNull to tell them apart.
     */
    override fun get(): BoneValue =
        checkNotNull(value) { "No value attached to: $this" }
}
