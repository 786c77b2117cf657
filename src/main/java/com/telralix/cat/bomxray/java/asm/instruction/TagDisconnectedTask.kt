/*
 * Task that marks instructions lacking incoming or outgoing control-flow edges with UNREACHABLE or
 * DEAD_END tags, which the sentinel verification rules read to leave those instructions out. It
 * reads the instructions and the graph from the task context attributes. For a label instruction,
 * it copies each tag onto the bone label that instruction creates.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag

import mu.KotlinLogging

/**
 * Tags [Instruction]s without incoming control flow as unreachable and those without outgoing control flow
 * as dead ends, together with the [BoneLabel] created by a [LabelInstruction].
 */
class TagDisconnectedTask : Task {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    override fun run(context: TaskContext) {
        val instructions =
            context.attributes.require<InstructionsBuilderContext>().instructions.values
        val graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()

        instructions.forEach { instruction ->
            val label = when (instruction) {
                is LabelInstruction -> {
                    // single() throws unless the label instruction has exactly one Creates edge,
                    // and the cast requires that target to be a BoneLabel.
                    graph.traverseOut(Creates::class, instruction)
                        .single() as BoneLabel
                }
                else -> null
            }

            // The two checks are independent, so an instruction with no control-flow edges at all
            // gets both tags.
            if (graph.traverseIn(ControlFlowEdge::class, instruction).none()) {
                instruction.tag(ControlTags.UNREACHABLE)
                label?.tag(ControlTags.UNREACHABLE)
            }

            if (graph.traverseOut(ControlFlowEdge::class, instruction).none()) {
                instruction.tag(ControlTags.DEAD_END)
                label?.tag(ControlTags.DEAD_END)
            }
        }
    }
}
