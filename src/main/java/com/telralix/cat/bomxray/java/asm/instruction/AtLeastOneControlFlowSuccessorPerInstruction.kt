/*
 * Verifies that control flow does not stop short at instructions expected to continue.
 * Instructions tagged DEAD_END or UNREACHABLE are skipped. For the rest, the outgoing
 * ControlFlowEdge neighbours are searched for an instruction or the exit sentinel, and each node
 * that has neither is reported with its index.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Every non-DeadEnd and non-Unreachable Instruction node has at least one successor that is either a
 * SentinelLabel.EXIT_LABEL or an Instruction.
 */
internal object AtLeastOneControlFlowSuccessorPerInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // The tag filter runs before any traversal, so excluded nodes are never searched.
        val instructionNodes = graph.nodes().filterIsInstance<Instruction>().filterNot { node ->
            node.hasTag(ControlTags.DEAD_END) || node.hasTag(ControlTags.UNREACHABLE)
        }
        instructionNodes.forEach { node ->
            val hasInstructionSuccessor = graph.traverseOut(ControlFlowEdge::class, node).any { successorNode ->
                successorNode is Instruction || (successorNode == SentinelLabel.EXIT_LABEL)
            }
            // A node whose ControlFlowEdge targets are all other node kinds still fails, because
            // any() accepts only an instruction or the exit label.
            if (!hasInstructionSuccessor) {
                val instructionIndex = instructionIndex(node)
                context.failure("No ControlFlowEdge successor for Instruction: [$instructionIndex]: $node")
            }
        }
    }
}
