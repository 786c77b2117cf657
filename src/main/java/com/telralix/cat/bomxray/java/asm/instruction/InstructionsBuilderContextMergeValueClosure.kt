/*
 * Lazily builds a debug message naming the two frame values being merged, only when invoked.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal class InstructionsBuilderContextMergeValueClosure(
    private val value1: FrameValue,
    private val value2: FrameValue
) : () -> Any? {
    override fun invoke(): Any? {
        return "Merge values: $value1 with: $value2"
    }
}
