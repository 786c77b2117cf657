/*
 * Checks that jump instructions other than GOTO have at least two distinct successors. Nodes
 * excluded by tag are dropped first, and each offender is reported through the rule context with
 * its index.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import org.objectweb.asm.Opcodes

/**
 * Any Instruction that is a JumpInstruction node other than GOTO must have at least two successors, unless it is
 * tagged DEAD_END or UNREACHABLE.
 */
internal object AtLeastTwoControlFlowSuccessorsPerJumpInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // In the JVM a GOTO has one target, which is why its opcode is exempt from the
        // two-successor minimum.
        graph.types.find(JumpInstruction::class).filterNot { node ->
            node.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END)
        }.forEach { node ->
            if (node.opcode != Opcodes.GOTO) {
                // A set counts distinct nodes, so two edges to one node count once: a conditional
                // jump whose target is also the next instruction gives size 1 and fails.
                val successorSet = graph.successorSet(node)
                if (successorSet.size < 2) {
                    val instructionIndex = instructionIndex(node)
                    context.failure("JumpInstruction without at least 2 successors: [$instructionIndex]: $node")
                }
            }
        }
    }
}
