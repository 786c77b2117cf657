/*
 * Checks that every ThrowInstruction node not tagged as unreachable or dead-end has at least one
 * outgoing Throws edge whose target is a BoneLabel. Each instruction without such an edge is
 * reported as its own failure on the rule context, and the check carries on through the remaining
 * instructions instead of stopping at the first failure.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Verifies that the graph contains [Throws] edges for each [ThrowInstruction].
 */
internal object ThrowsEdgePerThrowInstruction : InstructionGraphVerificationRule() {
  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
    // unreachable and dead-end throw instructions are skipped
    val throwInstructions = graph.types
      .find(ThrowInstruction::class)
      .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }

    throwInstructions.forEach { throwInstruction ->
      val throwsEdgeToBoneLabel = graph.outEdges(throwInstruction)
        .filterIsInstance<Throws>()
        .any { graph.incidentNodes(it).target() is BoneLabel }
      if (!throwsEdgeToBoneLabel) {
        // The message includes the instruction's index so that a failure can be matched to its
        // instruction.
        context.failure("ThrowInstruction should have an outgoing Throws edge to a BoneLabel [${throwInstruction.index}]: $throwInstruction")
      }
    }
  }
}
