/*
 * Builds the "Init:" log message for a method context only when invoked.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.java.asm.MethodContext

internal class InstructionAnalyzerInitClosure3(private val context: MethodContext) : Function0<Any?> {
  override fun invoke(): Any? {
    return "Init: $context"
  }
}
