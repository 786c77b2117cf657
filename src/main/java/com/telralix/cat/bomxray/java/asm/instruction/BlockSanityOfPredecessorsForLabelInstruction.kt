/*
 * Checks that every LabelInstruction not tagged UNREACHABLE is entered from outside its own block.
 * A label passes if an entry sentinel feeds it through a ControlFlowEdge, if it has no Control
 * predecessor instructions, or if any predecessor's block differs from the label. Otherwise a
 * failure naming the instruction index is reported to the rule context.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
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

object BlockSanityOfPredecessorsForLabelInstruction : InstructionGraphVerificationRule() {

  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
    graph.types.find(LabelInstruction::class).filterNot {
      it.hasTag(ControlTags.UNREACHABLE)
    }.forEach {
      val index = instructionIndex(it)

      // Only ControlFlowEdge edges from nodes of the entry sentinel's type count, and such a label
      // skips the block check below.
      val hasSentinelEntryPredecessor =
          graph.traverseIn(ControlFlowEdge::class, SentinelLabel.ENTRY_LABEL::class, it).any()

      // toSet keeps each predecessor instruction once for the emptiness and any checks.
      val predecessorInstructions = graph.traverseIn(Control::class, Instruction::class, it).toSet()

      // at least one predecessor must live in a block other than this label's
      val hasInstructionPredecessorsWithMatchingBlock =
          if (predecessorInstructions.isEmpty()) {
            // A label with no instruction predecessors passes, so only labels whose every
            // predecessor shares its block can fail.
            true
          } else {
            // For example, label L3 with predecessors in blocks L3 and L1 passes, while
            // predecessors only in L3 fail unless the entry sentinel reaches it.
            predecessorInstructions.any { pi -> it.label != pi.block }
          }

      if (!hasSentinelEntryPredecessor && !hasInstructionPredecessorsWithMatchingBlock) {
        context.failure("All Instruction predecessors are in the same block as the label (at least one should be in a different block) for LabelInstruction: [$index]: $it")
      }
    }
  }
}
