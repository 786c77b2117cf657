/*
 * Builds the message for a frame created from an existing frame only when invoked; the text ends
 * with a "locals/stack:" label.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal class InstructionAnalyzerNewFrameClosure2(
  private val result: Frame<FrameValue>,
  private val frame: org.objectweb.asm.tree.analysis.Frame<out FrameValue>
) : Function0<Any?> {
  override fun invoke(): Any? {
    return "Created frame: $result; from $frame; locals/stack:"
  }
}
