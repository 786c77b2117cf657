/*
 * Wraps the companion's score function as a NodeEntity-to-Int function, returning whatever score
 * it gives the node.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Get the score of the node
 */
internal class DefUseAnalysisTaskComputeDefUseChainsReachableFromDefClosure1x1(
    private val receiver: InstructionsBuilderContext.Companion
) : (NodeEntity) -> Int {
    override fun invoke(node: NodeEntity): Int = receiver.score(node)
}
