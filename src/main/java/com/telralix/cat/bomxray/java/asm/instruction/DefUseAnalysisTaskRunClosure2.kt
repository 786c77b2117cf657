/*
 * Supplies, when invoked, a log message naming the slot being processed.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal class DefUseAnalysisTaskRunClosure2(private val slot: Int) : () -> Any? {
    override fun invoke(): Any? = "Finding def -> use chains and compute webs for slot: $slot"
}
