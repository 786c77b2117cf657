/*
 * Supplies a no-op callback: invoking it runs nothing and returns Unit.
 */
package com.telralix.cat.bomxray.java.asm.bone

internal class InstructionBoneValueResolverCompanionLogClosure : () -> Unit {
    override fun invoke() {
        // Do nothing
    }
}
