/*
 * Verification rule for the instruction graph that checks both ends of every `Meta` edge. An edge
 * must start at a `FrameValue` and end at a `LocalVariableMetadata`. Any other pairing is reported
 * through `context.failure` with the offending source and target.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

internal object MetadataEdgeSlot: InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val typeIndex = graph.types
        // Only edges of type `Meta` are fetched, through the graph's type index. Edges of other
        // types are not checked by this rule.
        for (metaEdge in typeIndex.find(Meta::class)) {
            val source = graph.incidentNodes(metaEdge).source()
            val target = graph.incidentNodes(metaEdge).target()

            // The source and target are tested separately, each with its own message, so the
            // message names which end is wrong.
            if (source !is FrameValue)
                context.failure("Meta edge should be from a FrameValue [${source}] -> [${target}]")
            if (target !is LocalVariableMetadata)
                context.failure("Meta edge should be to a LocalVariableMetadata [${source}] -> [${target}]")
        }
    }
}
