/*
 * A function object whose invoke does nothing and returns Unit.
 */
package com.telralix.cat.bomxray.java.asm.bone

internal object InstructionsTransformTaskCompanionLogClosure: () -> Unit {
    override fun invoke() { }
}
