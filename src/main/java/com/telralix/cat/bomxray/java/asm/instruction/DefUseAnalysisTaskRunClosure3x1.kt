/*
 * Supplies, when invoked, a log message pairing the definition's index with its use's.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal class DefUseAnalysisTaskRunClosure3x1(
    private val def: Instruction,
    private val use: Instruction
) : () -> Any? {
    override fun invoke(): Any? = "Reaching definition: ${def.index} -> ${use.index}"
}
