/*
 * Checks that each label instruction not tagged DEAD_END is linked to at least one label node
 * among its direct successors. Each miss is reported through the rule context with the
 * instruction's index, and every remaining node is still checked.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Any LabelInstruction node that is not tagged DEAD_END must have at least one [BoneLabel] successor.
 */
internal object AtLeastOneCreatesSuccessorForLabelInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val labelInstructionNodes = graph.types.find(LabelInstruction::class).filterNot { node ->
            node.hasTag(ControlTags.DEAD_END)
        }
        labelInstructionNodes.forEach { node ->
            val creates = graph.successors(node).filterIsInstance<BoneLabel>()
            // Successors are taken over all edge types, so any edge to a BoneLabel satisfies the
            // rule.
            if (creates.none()) {
                // The index is computed only when a failure is reported, for the message.
                val instructionIndex = instructionIndex(node)
                context.failure("No creates successor for LabelInstruction: [$instructionIndex]: $node")
            }
        }
    }
}
