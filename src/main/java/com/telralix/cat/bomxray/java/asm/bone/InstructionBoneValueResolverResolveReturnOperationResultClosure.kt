/*
 * Builds, on each call, a message reporting a return value type mismatch with the given and
 * expected bone values.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.value.BoneValue

internal class InstructionBoneValueResolverResolveReturnOperationResultClosure(private val value: BoneValue, private val expected: BoneValue) : () -> Any? {
    override fun invoke(): Any? {
        return "Return value type mismatch; given=$value, expected=$expected"
    }
}
