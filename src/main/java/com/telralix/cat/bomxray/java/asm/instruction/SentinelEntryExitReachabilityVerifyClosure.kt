/*
 * Callable that forwards a node to SentinelEntryExitReachability.score.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Function reference to [SentinelEntryExitReachability.score].
 */
private class SentinelEntryExitReachabilityVerifyClosure(
    private val receiver: Any
) : (NodeEntity) -> Int {
    override fun invoke(node: NodeEntity): Int {
        // Casts the untyped receiver on each call, so a receiver of any other type throws.
        return (receiver as SentinelEntryExitReachability).score(node)
    }
}
