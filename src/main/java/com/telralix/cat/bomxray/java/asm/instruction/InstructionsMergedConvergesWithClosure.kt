/*
 * Lazy message supplier reporting that the given frame value has no merge.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal class InstructionsMergedConvergesWithClosure(private val value: FrameValue) : Function0<Any?> {
    override fun invoke(): Any? = "No merge for ${value}"
}
