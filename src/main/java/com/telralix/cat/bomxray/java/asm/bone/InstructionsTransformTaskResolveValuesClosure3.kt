/*
 * Returns "Resolved values; " followed by the Guava Stopwatch's elapsed-time text, read at each
 * call.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.google.common.base.Stopwatch

internal class InstructionsTransformTaskResolveValuesClosure3(private val watch: Stopwatch) : () -> Any? {
    override fun invoke(): Any? = "Resolved values; " + watch
}
