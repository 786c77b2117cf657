/*
 * Checks the instruction graph so that each label instruction not tagged unreachable has at least
 * one incoming control-flow edge from either an instruction node or the entry sentinel. Each label
 * with neither kind of predecessor is reported to the rule context as a failure.
 */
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
import com.telralix.cat.bomxray.graph.traverseIn

/**
 * Verify every reachable [LabelInstruction] has an incoming [ControlFlowEdge] from an [Instruction] or
 * [SentinelLabel.ENTRY_LABEL].
 */
object IncomingControlFlowForLabelInstruction : InstructionGraphVerificationRule() {
  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
    // Labels tagged unreachable are filtered out, so only reachable labels are required to have a
    // predecessor.
    graph.types.find(LabelInstruction::class)
      .filter { !it.hasTag(ControlTags.UNREACHABLE) }
      .forEach { node ->
        val instructionIndex = instructionIndex(node)

        // Both lookups only test for existence with any(). A single edge from either kind of
        // source is enough to pass.
        val hasSentinelEntryPredecessor = graph.traverseIn(ControlFlowEdge::class, SentinelLabel.ENTRY_LABEL::class, node).any()
        val hasInstructionPredecessors = graph.traverseIn(ControlFlowEdge::class, Instruction::class, node).any()
        if (!hasSentinelEntryPredecessor && !hasInstructionPredecessors) {
          // The message carries the label's instruction index, taken from the inherited
          // instructionIndex helper, and the node itself, so the offending label can be located.
          context.failure("No ControlFlowEdge predecessor from an Instruction or SentinelEntry for LabelInstruction: [${instructionIndex}]: ${node}")
        }
      }
  }

}
