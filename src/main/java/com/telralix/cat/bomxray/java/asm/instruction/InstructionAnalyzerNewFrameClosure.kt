/*
 * Builds the message for a newly created frame only when invoked, reporting the local-variable and
 * operand-stack counts it was given.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal class InstructionAnalyzerNewFrameClosure(
  private val result: Frame<FrameValue>,
  private val numLocals: Int,
  private val numStack: Int
) : Function0<Any?> {
  override fun invoke(): Any? {
    return "Created frame: $result; num-locals: $numLocals, num-stack: $numStack"
  }
}
