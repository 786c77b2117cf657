package com.telralix.cat.bomxray.java.asm.instruction

/**
 * There's a slot available for this instruction
 */
internal object DefUseAnalysisTaskIdentifyDefsAndUsesSlotToInstructionsClosure : (Instruction) -> Boolean {
    /**
     * Instructions with a null slot are excluded from def and use grouping.
     */
    override fun invoke(it: Instruction): Boolean = it.slot != null
}
