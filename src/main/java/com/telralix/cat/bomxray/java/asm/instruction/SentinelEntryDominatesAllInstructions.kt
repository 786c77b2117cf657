/*
 * Verification rule that checks every remaining instruction lies under the entry sentinel in a
 * dominator tree. It drops tagged and excluded instructions, then extracts the control-flow
 * subgraph over the rest plus both sentinels. It computes dominance from the entry and reports a
 * failure through the rule context for each instruction that the tree cannot lead back to the
 * entry.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.dominance
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.isReachable
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * [Instruction] dominated by [SentinelLabel.ENTRY_LABEL] invariant
 */
internal object SentinelEntryDominatesAllInstructions : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val instructionsToExclude = labelsAndInstructionsToExclude(graph)
        // capture all instructions not currently tagged UNREACHABLE or DEAD_END
        val instructions =
            graph.types.find(Instruction::class)
                .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
                .minus(instructionsToExclude)

        // Both sentinels are added so the entry can serve as the dominance root and so
        // control-flow edges to and from the sentinels survive the extraction.
        val instructionsWithControlFlow = instructions + setOf(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL)
        val instructionCfg = graph.extract(
            instructionsWithControlFlow,
            graph.types.find(ControlFlowEdge::class)
        )
        val dominators = instructionCfg.dominance(SentinelLabel.ENTRY_LABEL)
        val transposedDominatorTree = dominators.dominatorTree(true)
        // A node passes when it is excluded, is a sentinel, or the tree holds a path from it to
        // the entry label, so the sentinels themselves are never reported.
        instructionsWithControlFlow.forEach { node ->
            val index = instructionIndex(node)
            // nodes missing from the dominator tree are not checked
            val verified = node in instructionsToExclude || node is SentinelLabel ||
                !transposedDominatorTree.containsNode(node) ||
                transposedDominatorTree.isReachable(node, SentinelLabel.ENTRY_LABEL)
            /*
         * TODO: could throw a builder Execption too
         */
            if (!verified) {
                context.failure("Instruction not dominated by Sentinel entry: [$index]: " + node)
            }
        }
    }
}
