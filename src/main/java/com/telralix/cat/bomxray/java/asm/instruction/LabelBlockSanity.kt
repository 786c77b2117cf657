/*
 * Verification rule reporting each label instruction whose own label differs from its block. A
 * label instruction must therefore belong to the block named by its label.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

object LabelBlockSanity : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        graph.nodes().forEach { entity ->
            if (entity is LabelInstruction && entity.label != entity.block) {
                context.failure("LabelInstruction has non-matching label and block: ${entity.label} and ${entity.block} -- $entity")
            }
        }
    }
}
