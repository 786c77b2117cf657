package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Generate a label listing the instructions of a connected set.
 */
internal class DefUseAnalysisTaskCalculateConnectedSetsClosure3x1(private val nodes: Set<NodeEntity>) : () -> Any? {
    /**
     * Non-instruction nodes are dropped, and toSet collapses instructions that map to the same
     * label into one entry.
     */
    override fun invoke(): Any? = "      connectedSet: ${
        nodes.asSequence()
            .filterIsInstance<Instruction>()
            .map(DefUseAnalysisTaskCalculateConnectedSetsClosure3x1x1).toSet()
    }"
}
