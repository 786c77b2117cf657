/*
 * Returns "Add value: " joined with the held BoneValue's string form, rebuilt on every call.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.value.BoneValue

internal class InstructionsTransformTaskResolveValuesClosure2x2x1(private val boneValue: BoneValue) : () -> Any? {
    override fun invoke(): Any? = "Add value: " + boneValue
}
