/*
 * Lazy message supplier reporting how many other merged values the given value converges with.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal class InstructionsMergedConvergesWithClosure2(private val value: FrameValue, private val mergedValues: Set<FrameValue>) : Function0<Any?> {
    override fun invoke(): Any? = "Merge: ${value} converges with ${mergedValues.size} other merged values:"
}
