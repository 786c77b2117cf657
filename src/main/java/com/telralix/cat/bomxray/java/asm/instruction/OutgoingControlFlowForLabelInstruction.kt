package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Verify that outgoing [ControlFlowEdge] edges are present from [LabelInstruction]
 */
object OutgoingControlFlowForLabelInstruction : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // Labels tagged DEAD_END are exempt because they have no exit to check; every other label
        // must pass.
        graph.types.find(LabelInstruction::class)
            .filterNot { it.hasTag(ControlTags.DEAD_END) }
            .forEach { label ->
                val labelIndex = instructionIndex(label)
                // ensure that there are control flow exits from the label instruction
                // to either the next instruction after it, or a sentinel label exit

                val hasSentinelExitSuccessor = graph.traverseOut(ControlFlowEdge::class, SentinelLabel::class, label).any()
                // Either an instruction successor or a sentinel exit counts as an exit, so a label
                // that ends the method passes through the sentinel edge alone.
                val hasInstructionSuccessors = graph.traverseOut(ControlFlowEdge::class, Instruction::class, label).any()

                // Only a label with neither kind of successor fails; having several successors is
                // not checked here.
                if (!hasSentinelExitSuccessor && !hasInstructionSuccessors)
                    context.failure("No ControlFlowEdge successor to an Instruction or SentinelExit for LabelInstruction: [$labelIndex]: $label")
            }

    }

}
