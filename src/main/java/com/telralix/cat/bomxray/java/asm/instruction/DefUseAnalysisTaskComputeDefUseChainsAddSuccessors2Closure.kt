/*
 * Copies, into the graph being updated, each edge from the node to a successor in the instruction
 * control graph, but only when that successor has already been added there.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.google.common.graph.MutableGraph
import com.telralix.cat.bomxray.graph.guava.MutableBasicGraph
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Add edges to successors already present in the graph being updated
 */
internal class DefUseAnalysisTaskComputeDefUseChainsAddSuccessors2Closure(private val instructionControlGraph: MutableGraph<NodeEntity>) :
    (NodeEntity, MutableBasicGraph<NodeEntity>) -> Unit {
    override fun invoke(node: NodeEntity, graphToUpdate: MutableBasicGraph<NodeEntity>) {
        instructionControlGraph.successors(node)
            .forEach {
                // Absent successors are skipped, so edges are only drawn between nodes the updated
                // graph already holds.
                if (graphToUpdate.containsNode(it)) {
                    graphToUpdate.addEdge(node, it)
                }
            }
    }
}
