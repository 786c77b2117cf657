/*
 * Verification rule that checks every remaining instruction is post-dominated by the exit
 * sentinel. It builds the same filtered control-flow subgraph as the entry rule and gives up on
 * cyclic graphs. Otherwise it reverses the edges and computes dominance from the exit, so that
 * post-dominance on the original graph becomes ordinary dominance. Each node, sentinels included,
 * must then lead back to the exit in the resulting tree, or a failure is recorded.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.dominance
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.hasCycle
import com.telralix.cat.bomxray.graph.isReachable
import com.telralix.cat.bomxray.graph.transpose
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * [Instruction] post-dominated by [SentinelLabel.EXIT_LABEL] invariant
 */
internal object SentinelExitPostDominatesAllInstructions : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        /**
         * Post-dominance is dominance on the transposed control flow graph, rooted at the exit.
         */
        val instructionsToExclude = labelsAndInstructionsToExclude(graph).toSet()
        // capture all instructions not currently tagged UNREACHABLE or DEAD_END
        val instructions =
            graph.types.find(Instruction::class)
                .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
                .minus(instructionsToExclude)

        val instructionsWithControlFlow = instructions + setOf(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL)
        val instructionCfg = graph.extract(
            instructionsWithControlFlow,
            graph.types.find(ControlFlowEdge::class)
        )

        // A cyclic subgraph ends the rule at once, so no node is checked and no failure is
        // reported.
        if (instructionCfg.hasCycle()) {
            return
        }

        val flippedCfg = instructionCfg.transpose()

        val dominators = flippedCfg.dominance(SentinelLabel.EXIT_LABEL)
        val transposedPostDominatorTree = dominators.dominatorTree(true)
        instructionsWithControlFlow.forEach { node ->
            val index = instructionIndex(node)
            // if this node doesn't exist on the transposedPostDominatorTree, that means that it couldn't be rooted
            if (!transposedPostDominatorTree.nodes().contains(node)) {
                // Absence is only logged, and the reachability test below still runs for that
                // node.
                log.debug { "Node $node not contained in transposedPostDominatorTree: [$index]: $node" }
            }

            // Unlike the entry rule, sentinels and nodes absent from the tree are not exempted
            // before this test.
            if (!transposedPostDominatorTree.isReachable(node, SentinelLabel.EXIT_LABEL)) {
                context.failure("Instruction not post-dominated by Sentinel exit: [$index]: " + node)
            }
        }
    }
}
