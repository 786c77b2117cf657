/*
 * Predicate that keeps only instructions whose block equals the captured label, compared with ==,
 * which calls equals.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel

internal class InstructionsInstructionsOfClosure(private val label: BoneLabel) : (Instruction) -> Boolean {
    override fun invoke(it: Instruction): Boolean = it.block == label
}
