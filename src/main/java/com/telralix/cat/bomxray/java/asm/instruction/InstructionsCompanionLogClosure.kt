/*
 * Singleton no-argument callback; invoking it does nothing and returns Unit.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal object InstructionsCompanionLogClosure : Function0<Unit> {
    override fun invoke() {}
}
