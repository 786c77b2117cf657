package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge

/**
 * Predicate used by [SentinelEntryExitReachability.verify] to keep only [ControlFlowEdge]s.
 */
object SentinelEntryExitReachabilityVerifyInlinedFilterIsInstanceClosure2 : (Any?) -> Boolean {
    /**
     * Any value that is not a ControlFlowEdge, including null, yields false, so other edge kinds
     * are dropped.
     */
    override operator fun invoke(it: Any?): Boolean = it is ControlFlowEdge
}
