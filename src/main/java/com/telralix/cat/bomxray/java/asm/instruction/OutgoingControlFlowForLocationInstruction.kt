/*
 * Checks each LocationInstruction in the graph, apart from those excluded by the UNREACHABLE and
 * DEAD_END tag check, and reports a failure through the RuleContext unless its Control edges lead
 * to exactly one Instruction that lies in the same block. Successors are gathered into a set, so
 * several edges to one instruction count as one successor.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Verify that outgoing [Control] edges are present from [LocationInstruction]
 */
object OutgoingControlFlowForLocationInstruction : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        graph.types.find(LocationInstruction::class)
            .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
            .forEach { location ->
                val locationIndex = instructionIndex(location)
                // ensure that there is a control flow exit from the location instruction to its successor

                val successorInstructions = graph.traverseOut(Control::class, Instruction::class, location).toSet()

                // No successor fails, as do two distinct successors; a single successor fails too
                // if its block differs from the location's block.
                val hasOneInstructionWithMatchingBlock = successorInstructions.size == 1
                        && successorInstructions.first().block == location.block

                if (!hasOneInstructionWithMatchingBlock)
                    context.failure("LocationInstruction has no ControlFlow to an Instruction with a match in block: [$locationIndex]: $location")
            }

    }

}
