package com.telralix.cat.bomxray.java.asm.instruction

/**
 * Predicate used by [SentinelEntryExitReachability.verify] to keep only [Instruction]s.
 */
object SentinelEntryExitReachabilityVerifyInlinedFilterIsInstanceClosure : (Any?) -> Boolean {
    /**
     * Any value that is not an Instruction, including null, yields false.
     */
    override operator fun invoke(it: Any?): Boolean = it is Instruction
}
