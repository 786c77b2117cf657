/*
 * Verification rule requiring every local-variable metadata node in the graph to have at least one
 * outgoing scope edge to a label. Each node missing a scope is reported as a failure with its
 * formatted index.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.Scope
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

object LocalVariableMetadataScope : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val index = graph.types

        index.find<LocalVariableMetadata>().forEach { localVariable ->
            val formattedIndex = instructionIndex(localVariable)

            // Follows outgoing Scope edges restricted to BoneLabel targets; one such target is
            // enough to pass.
            val scopes = graph.traverseOut(Scope::class, BoneLabel::class, localVariable)
            if (scopes.none()) {
                context.failure("LocalVariableMetadata has no attached scope: [$formattedIndex]: $localVariable")
            }
        }
    }
}
