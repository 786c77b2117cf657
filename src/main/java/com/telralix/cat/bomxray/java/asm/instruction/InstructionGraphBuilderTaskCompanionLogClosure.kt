/*
 * A no-argument function object whose invoke does nothing and returns Unit.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal object InstructionGraphBuilderTaskCompanionLogClosure : Function0<Unit> {
  override fun invoke() {
  }
}
