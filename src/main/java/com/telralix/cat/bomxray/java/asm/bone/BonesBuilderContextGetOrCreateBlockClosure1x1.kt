/*
 * Defers building a debug message: invoking it formats the label of the created block.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel

internal class BonesBuilderContextGetOrCreateBlockClosure1x1(
    private val label: BoneLabel
) : () -> Any? {
    override fun invoke() = "Created block: $label"
}
