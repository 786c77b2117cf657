/*
 * Copies, into the graph being updated, each edge from a predecessor in the instruction control
 * graph to the node, but only when that predecessor has already been added there.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.google.common.graph.MutableGraph
import com.telralix.cat.bomxray.graph.guava.MutableBasicGraph
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Add edges from predecessors already present in the graph being updated
 */
internal class DefUseAnalysisTaskComputeDefUseChainsAddPredecessors2Closure(private val instructionControlGraph: MutableGraph<NodeEntity>) :
    (NodeEntity, MutableBasicGraph<NodeEntity>) -> Unit {
    override fun invoke(node: NodeEntity, graphToUpdate: MutableBasicGraph<NodeEntity>) {
        instructionControlGraph.predecessors(node)
            .forEach {
                // Absent predecessors are skipped, so edges are only drawn between nodes the
                // updated graph already holds.
                if (graphToUpdate.containsNode(it)) {
                    graphToUpdate.addEdge(it, node)
                }
            }
    }
}
