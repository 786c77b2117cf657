/*
 * Builds, on each call, a message naming the frame value to be resolved.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.java.asm.instruction.FrameValue

internal class InstructionBoneValueResolverResolveOrNullClosure(
    private val value: FrameValue
) : () -> Any? {
    override fun invoke(): Any? {
        return "Resolve: $value"
    }
}
