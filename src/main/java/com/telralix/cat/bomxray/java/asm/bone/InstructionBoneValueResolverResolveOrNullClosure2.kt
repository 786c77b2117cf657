/*
 * Builds, on each call, a message showing the bone value that was resolved.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.value.BoneValue

internal class InstructionBoneValueResolverResolveOrNullClosure2(
    private val result: BoneValue
) : () -> Any? {
    override fun invoke(): Any? {
        return "Resolved: $result"
    }
}
