/*
 * Exposes an InstructionAnalyzer's methodContext as a bound, mutable Kotlin property reference, so
 * it can be read and written through the reference without naming the analyzer again.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.java.asm.MethodContext

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to InstructionAnalyzer.methodContext
internal class InstructionAnalyzerInitClosure(owner: Any?) : MutablePropertyReference0Impl(
  owner,
  InstructionAnalyzer::class.java,
  "methodContext",
  "getMethodContext()Lcom/telralix/cat/bomxray/java/asm/MethodContext;",
  0
) {
  /**
   * Casts the bound owner to InstructionAnalyzer, so a different owner type fails here.
   */
  override fun get(): Any? {
    return (receiver as InstructionAnalyzer).methodContext
  }

  /**
   * A null or non-MethodContext value fails at the cast.
   */
  override fun set(value: Any?) {
    (receiver as InstructionAnalyzer).methodContext = value as MethodContext
  }
}
