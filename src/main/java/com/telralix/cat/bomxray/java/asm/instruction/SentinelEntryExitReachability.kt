/*
 * Checks that every instruction not tagged unreachable or dead end, and not excluded by
 * labelsAndInstructionsToExclude, lies on a control flow path from the sentinel entry label to the
 * sentinel exit label. It extracts a subgraph of those instructions, the two sentinels and the
 * control flow edges, then runs two A* reachability searches per instruction, guided by score.
 * Each direction reports its own failure, so one instruction can report two.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.isReachableAStar
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Every connected [Instruction] is reached from [SentinelLabel.ENTRY_LABEL] and reaches
 * [SentinelLabel.EXIT_LABEL] over control flow edges.
 */
object SentinelEntryExitReachability : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // Materialized once, so the exclusions are not recomputed for every instruction tested
        // below.
        val instructionsToExclude = labelsAndInstructionsToExclude(graph).toSet()
        val instructions = graph.nodes()
            .filterIsInstance<Instruction>()
            .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) || it in instructionsToExclude }
            .toList()

        val cfg = graph.extract(
            instructions.asSequence() + sequenceOf(SentinelLabel.ENTRY_LABEL, SentinelLabel.EXIT_LABEL),
            graph.edges().filterIsInstance<ControlFlowEdge>()
        )

        instructions.forEach { instruction ->
            if (!cfg.isReachableAStar(sequenceOf(SentinelLabel.ENTRY_LABEL), setOf(instruction), ::score)) {
                context.failure("Instruction not reachable from Sentinel entry: [${instruction.index}]: $instruction")
            }
            if (!cfg.isReachableAStar(sequenceOf(instruction), setOf(SentinelLabel.EXIT_LABEL), ::score)) {
                context.failure("Instruction does not reach Sentinel exit: [${instruction.index}]: $instruction")
            }
        }
    }
}
