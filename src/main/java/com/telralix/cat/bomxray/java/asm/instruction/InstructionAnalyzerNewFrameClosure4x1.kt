/*
 * Formats one frame slot with its index between slashes; index 2 gives "  /2/ " plus the value.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal class InstructionAnalyzerNewFrameClosure4x1(private val index: Int, private val value: FrameValue) : Function0<Any?> {
  override fun invoke(): Any? {
    return "  /$index/ $value"
  }
}
