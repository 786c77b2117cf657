/*
 * Builds, on each call, a message naming the frame value and the int value of an int-like
 * constant.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.java.asm.instruction.FrameValue

internal class InstructionBoneValueResolverIntLikeConstantOfClosure(
    private val node: FrameValue,
    private val value: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return "Creating int-like constant for: $node with value: $value"
    }
}
