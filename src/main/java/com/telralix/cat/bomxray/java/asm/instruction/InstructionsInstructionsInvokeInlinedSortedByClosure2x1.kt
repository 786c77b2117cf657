/*
 * Orders instructions by ascending index, returning a negative, zero or positive result as any
 * Comparator does.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import java.util.Comparator

class InstructionsInstructionsInvokeInlinedSortedByClosure2x1 : Comparator<Instruction> {
    override fun compare(a: Instruction, b: Instruction): Int = compareValues(a.index, b.index)
}
