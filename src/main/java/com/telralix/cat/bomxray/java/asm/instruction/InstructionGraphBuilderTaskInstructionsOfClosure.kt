package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel

/**
 * Predicate that matches instructions whose block equals the given label, for filtering
 * instructions by block.
 */
internal class InstructionGraphBuilderTaskInstructionsOfClosure(private val label: BoneLabel) : Function1<Instruction, Boolean> {
  override fun invoke(it: Instruction): Boolean {
    // Uses ==, so equals decides a match, not identity.
    return it.block == label
  }
}
