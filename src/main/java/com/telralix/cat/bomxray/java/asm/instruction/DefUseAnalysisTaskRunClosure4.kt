/*
 * Supplies, when invoked, a log message with the slot's web count.
 */
package com.telralix.cat.bomxray.java.asm.instruction

internal class DefUseAnalysisTaskRunClosure4(private val slot: Int, private val webCount: Int) : () -> Any? {
    override fun invoke(): Any? = "Slot $slot has $webCount webs"
}
