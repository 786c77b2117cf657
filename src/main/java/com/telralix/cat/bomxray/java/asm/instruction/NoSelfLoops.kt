/*
 * Reports nodes of the instruction graph that have an edge to themselves, unless the loop lies
 * inside exception handlers tagged FINALLY. For each self-looping node it follows the node's
 * Creates edge to a BoneLabel, then the incoming Contains edges to the BoneExceptionHandlers that
 * hold that label. Each handler without the FINALLY tag yields one failure.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.traverseOut

internal object NoSelfLoops : InstructionGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>,
    ) {
        for (node in graph.nodes()) {
            if (graph.hasEdgeConnecting(node, node)) {
                // single() throws if the node creates no BoneLabel or more than one, so every
                // self-looping node must create exactly one label.
                val exceptionLabel = graph.traverseOut(Creates::class, BoneLabel::class, node).single()
                // A self-loop whose label sits in no handler produces no failure at all. A node
                // held by two non-FINALLY handlers is reported twice.
                for (exceptionHandler in graph.traverseIn(Contains::class, BoneExceptionHandler::class, exceptionLabel)) {
                    if (!exceptionHandler.hasTag(StructureTags.FINALLY)) {
                        val instructionIndex = instructionIndex(node)

                        context.failure("Self-loop: [$instructionIndex]: $node")
                    }
                }
            }
        }
    }
}
