/*
 * Verification rule requiring every reachable instruction other than a label to have at least one
 * incoming control-flow edge. Each violation is reported to the rule context rather than stopping
 * the check.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseIn

object InstructionsWithoutIncomingControlFlowAreLabelInstructions : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val index = graph.types
        index.find<Instruction>()
            .filterNot {
                it.hasTag(ControlTags.UNREACHABLE)
            }
            .forEach { instruction ->
                val formattedIndex = instructionIndex(instruction)

                // NOTE: LabelInstruction may have no incoming control flow
                if (instruction !is LabelInstruction) {
                    val incoming = graph.traverseIn(ControlFlowEdge::class, instruction)
                    // An instruction with no control-flow predecessor is reported with its
                    // formatted index, and checking continues with the rest.
                    if (incoming.none()) {
                        context.failure("Instruction that is not a LabelInstruction has no incoming control flow: [$formattedIndex]: $instruction")
                    }
                }
            }
    }
}
