/*
 * Verification rule checking that the method node has a `ControlFlowEdge` to the sentinel entry
 * label. Edges of any other type between the two nodes do not satisfy the check, and a missing
 * edge is reported through `context.failure`.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

internal object MethodSentinelEntryConnectedness: InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // `first()` throws `NoSuchElementException` when the graph has no `BoneMethod` node. If
        // there are several, only the first in node order is checked.
        val boneMethod = graph.nodes().filterIsInstance<BoneMethod>().first()
        // The method node is passed first and `SentinelLabel.ENTRY_LABEL` second. At least one
        // `ControlFlowEdge` among the connecting edges is enough.
        val hasControlFlowFromMethodToSentinelEntry =
            graph.edgesConnecting(boneMethod, SentinelLabel.ENTRY_LABEL).any { it is ControlFlowEdge }

        if (!hasControlFlowFromMethodToSentinelEntry) {
            context.failure("Method node not connected to Sentinel entry via Control edge")
        }
    }
}
