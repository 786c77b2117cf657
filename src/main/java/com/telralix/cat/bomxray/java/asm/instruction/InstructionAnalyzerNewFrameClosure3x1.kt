/*
 * Formats one frame slot as its index in brackets, then its value.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal class InstructionAnalyzerNewFrameClosure3x1(private val index: Int, private val value: FrameValue) : Function0<Any?> {
  override fun invoke(): Any? {
    return "  [$index] $value"
  }
}
