/*
 * Checks that every operation frame value, except return-type values of void type, can reach at
 * least one instruction node. The search runs in a subgraph limited to instructions, all frame
 * values and the entry and exit sentinel labels. Every value that fails is reported to the rule
 * context with its slot, and checking goes on for the rest.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.isReachable
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.type.JavaVoidType

internal object FrameValueReachabilityToInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val instructions = with(graph.types) {
            find(Instruction::class)
        }

        // These are matched by equality with JavaVoidType and then removed from the values to
        // check.
        val voidReturnTypeFrameValues = with(graph.types) {
            find(ReturnTypeFrameValue::class)
                .filter { it.type == JavaVoidType }
        }

        // void return values are excluded from the check
        val valuesToVerify = with(graph.types) {
            find(OperationFrameValue::class)
                .minus(voidReturnTypeFrameValues)
        }

        // All frame values are kept, not only the ones being checked, so a path may pass through
        // other frame values on its way to an instruction.
        val allNodes = instructions + graph.types.find(FrameValue::class)

        // The entry and exit labels are added so that paths running through them stay inside the
        // subgraph.
        val subGraph = graph.subgraph(
            (allNodes + setOf(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL)).toSet(),
        )

        valuesToVerify.forEach { value ->
            with(subGraph) {
                // Searches outward from this one value and succeeds if any node in the instruction
                // set is reached.
                val result = isReachable(
                    start = setOf(value).asSequence(),
                    query = instructions.toSet(),
                )
                if (!result) {
                    context.failure(
                        "FrameValue should be able to reach at least one Instruction via Data and/or ControlFlowEdges [$value]: slot ${value.slot}",
                    )
                }
            }
        }
    }
}
