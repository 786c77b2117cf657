/*
 * Builds, on each call, a merge message that shows the source frame value and the bone value, each
 * by its string form.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.java.asm.instruction.FrameValue

internal class InstructionBoneValueResolverMergeClosure(
    private val source: FrameValue,
    private val value: BoneValue
) : () -> Any? {
    override fun invoke(): Any? {
        return "Merge: source=$source, value=$value"
    }
}
