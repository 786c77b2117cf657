/*
 * Checks that a method's control flow graph forms one connected component. It builds a subgraph of
 * the instructions not tagged unreachable or dead-end, plus the entry and exit sentinels, minus
 * the excluded labels and instructions, joined only by control flow and creation edges. A failure
 * is reported through the rule context only when that subgraph is both acyclic and disconnected.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.ConnectivityInspector
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.hasCycle
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * The control flow graph for a method should be single component graph except it
 * contains an infinite loop inside method body.
 */
internal object ControlFlowGraphIsConnected : InstructionGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val exclusions = labelsAndInstructionsToExclude(graph)
        // The entry and exit sentinel labels are added as vertices whether or not any instruction
        // edge reaches them.
        val vertices = graph.types.find<Instruction>().filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) } +
                SentinelLabel.ENTRY_LABEL +
                SentinelLabel.EXIT_LABEL

        val cfg = graph.extract(vertices - exclusions.toSet(), edges = graph.types.find<ControlFlowEdge>() + graph.types.find<Creates>())
        // Lazy, and read only after the cycle test, so the connectivity inspector is never built
        // for a graph with a cycle.
        val isConnected by lazy {
            val inspector = ConnectivityInspector(cfg)

            inspector.connected
        }

        if (!cfg.hasCycle() && !isConnected) {
            context.failure("Control flow graph is not connected")
        }
    }
}
