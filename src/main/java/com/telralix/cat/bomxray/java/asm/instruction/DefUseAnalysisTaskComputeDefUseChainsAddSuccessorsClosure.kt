/*
 * Walks the node's outgoing edges in the task's graph. For each control-flow edge whose far end is
 * an Instruction in the instruction control graph, it puts a node-to-successor edge into the graph
 * being updated.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.google.common.graph.MutableGraph
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Adds control flow edges to successor instructions that are part of the instruction control graph
 */
internal class DefUseAnalysisTaskComputeDefUseChainsAddSuccessorsClosure(
    private val task: DefUseAnalysisTask,
    private val instructionControlGraph: MutableGraph<NodeEntity>
) :
    (NodeEntity, MutableGraph<NodeEntity>) -> Unit {

    override fun invoke(node: NodeEntity, graphToUpdate: MutableGraph<NodeEntity>) {
        for (edge in task.graph.outEdges(node)) {
            if (edge is ControlFlowEdge) {
                // adjacentNode returns the endpoint opposite node, which is the edge's target
                // here.
                val successor: NodeEntity = task.graph.incidentNodes(edge).adjacentNode(node)
                if (successor is Instruction && successor in instructionControlGraph.nodes()) {
                    // Guava's putEdge also adds the successor if it is missing.
                    graphToUpdate.putEdge(node, successor)
                }
            }
        }

    }
}
