/*
 * Checks every LocalVariableMetadata node found through the graph's type index and reports one
 * failure through the rule context for each node that breaks the rule. Checking goes on after a
 * failure, so a single run can report several nodes.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Any [com.telralix.cat.bomxray.bone.LocalVariableMetadata] node should be connected via a
 * [Meta] relationship only to a
 * [com.telralix.cat.bomxray.bone.variable.LocalVariable] node.
 */
internal object LocalVariableMetadataConnectedOnlyToLocalVariable : BoneGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (node in graph.types.find<LocalVariableMetadata>()) {
            // Keeps only the Meta edges touching this node and maps each edge to its other
            // endpoint, whichever end is not the metadata node.
            val nodesAdjacentToMetadata = graph
                .incidentEdges(node)
                .filterIsInstance<Meta>()
                .map { graph.incidentNodes(it).adjacentNode(node) }

            // A metadata node with no Meta edges gives an empty list and passes. Several wrong
            // neighbours on one node still give a single failure.
            if (nodesAdjacentToMetadata.any { it !is LocalVariable }) {
                context.failure("LocalVariableMetadata is connected via a META edge to something other than a LocalVariable: $node")
            }
        }
    }
}
