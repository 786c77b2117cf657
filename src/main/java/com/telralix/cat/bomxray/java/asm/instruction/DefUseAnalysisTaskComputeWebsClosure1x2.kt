package com.telralix.cat.bomxray.java.asm.instruction

/**
 * Log instruction indices in the Web
 */
internal class DefUseAnalysisTaskComputeWebsClosure1x2(private val instructionIndicesInWeb: Set<Int>) : () -> Any? {
    /**
     * Builds the message only when invoked, so a disabled log level skips the string work.
     */
    override fun invoke(): Any? = "Web: $instructionIndicesInWeb"

}
