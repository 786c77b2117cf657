/*
 * Receives caller-to-callee pairs from a channel and records each pair in the builder's graph. It
 * keeps a tally in a shared atomic counter of the edges that the graph reports as newly added.
 */
package com.telralix.cat.bomxray.java.callflow

import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.graph.maybeAddEdge
import com.telralix.cat.bomxray.graph.maybeAddNode
import com.telralix.cat.bomxray.skeleton.MethodSignature
import kotlinx.atomicfu.AtomicInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Drains discovered calls into the builder's graph, counting each newly added edge.
 */
internal class JavaCallGraphBuilderBuildGraphMutatorClosure1x1(
    val calls: Channel<EndpointPair<MethodSignature>>,
    val builder: JavaCallGraphBuilder,
    val callsCount: AtomicInt
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        // Iterating a Channel receives pairs until the channel is closed, so this invoke does not
        // return while a producer can still send.
        for (edge in calls) {
            val caller = edge.nodeU()
            val callee = edge.nodeV()

            // Both endpoints are offered to the graph before the edge, and the pair itself is
            // passed as the edge value.
            builder.graph.maybeAddNode(caller)
            builder.graph.maybeAddNode(callee)

            val added = builder.graph.maybeAddEdge(caller, callee, edge)

            // Only a true result from maybeAddEdge increments callsCount, so a pair that is not
            // added leaves the tally unchanged.
            if (added) {
                callsCount.incrementAndGet()
            }
        }
    }
}
