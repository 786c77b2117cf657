/*
 * A function object that always returns the fixed text "Resolving values".
 */
package com.telralix.cat.bomxray.java.asm.bone

internal object InstructionsTransformTaskResolveValuesClosure: () -> Any? {
    override fun invoke(): Any? = "Resolving values"
}
