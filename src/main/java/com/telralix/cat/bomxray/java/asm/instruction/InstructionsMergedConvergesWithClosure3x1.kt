/*
 * Lazy supplier of one frame value as a line indented by two spaces.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal class InstructionsMergedConvergesWithClosure3x1(private val value: FrameValue) : Function0<Any?> {
    override fun invoke(): Any? = "  $value"
}
