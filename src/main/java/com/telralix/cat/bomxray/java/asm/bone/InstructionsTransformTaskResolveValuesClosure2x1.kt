/*
 * Returns "Resolve: " joined with the held FrameValue's string form, rebuilt on every call.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.java.asm.instruction.FrameValue

internal class InstructionsTransformTaskResolveValuesClosure2x1(private val value: FrameValue) : () -> Any? {
    override fun invoke(): Any? = "Resolve: " + value
}
