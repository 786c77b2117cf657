/*
 * Checks that every NewOperationFrameValue node in the instruction graph is a source of data flow.
 * Such a node may have no incoming edge except Merged ones, and it must have at least one outgoing
 * Data edge. Each broken condition is reported through context.failure, once per condition per
 * frame value.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

internal object NewOperationFrameValueDataFlowDirection : InstructionGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>,
    ) {
        for (frameValue in graph.types.find<NewOperationFrameValue>()) {
            // A predecessor reached only through a Merged edge is ignored. Any other incoming
            // edge, of whatever type, counts as a forbidden predecessor.
            if (
                graph
                    .predecessors(frameValue)
                    .filterNot { graph.edgeConnectingOrNull(it, frameValue) is Merged }
                    .any()
            ) {
                context.failure("NewOperationFrameValue should not have a predecessor [${frameValue.instruction}]: slot ${frameValue.slot}")
            }
            // Only outgoing Data edges count here, so a value whose successors are all reached by
            // other edge types still fails.
            if (graph.traverseOut(Data::class, frameValue).none()) {
                context.failure("NewOperationFrameValue should have a successor via DATA edge [${frameValue.instruction}]: slot ${frameValue.slot}")
            }
        }
    }
}
