/*
 * Scans every node and reports a failure for each node with an edge back to itself. Scanning
 * continues past the first hit.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * There should be no self-loops in the graph.
 */
internal object NoSelfLoops : BoneGraphVerificationRule() {

    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (node in graph.nodes()) {
            // Passing the same node as both endpoints asks whether any edge loops back onto it.
            if (graph.hasEdgeConnecting(node, node)) {
                context.failure("Self-loop: $node")
            }
        }
    }
}
