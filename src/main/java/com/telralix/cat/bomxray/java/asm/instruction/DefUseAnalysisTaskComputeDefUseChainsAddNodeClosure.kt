/*
 * Adds the node to the graph being updated, then runs the injected successor and predecessor
 * callbacks so they can connect it to neighbours.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.graph.guava.MutableBasicGraph
import com.telralix.cat.bomxray.graph.schema.NodeEntity

internal class DefUseAnalysisTaskComputeDefUseChainsAddNodeClosure(
    private val addSuccessors: (NodeEntity, MutableBasicGraph<NodeEntity>) -> Unit,
    private val addPredecessors: (NodeEntity, MutableBasicGraph<NodeEntity>) -> Unit
) : (NodeEntity, MutableBasicGraph<NodeEntity>) -> Unit {
    override fun invoke(node: NodeEntity, graphToUpdate: MutableBasicGraph<NodeEntity>) {
        // Adding the node first means callbacks for nodes added later can find it with
        // containsNode.
        graphToUpdate.addNode(node)
        addSuccessors.invoke(node, graphToUpdate)
        addPredecessors.invoke(node, graphToUpdate)
    }
}
