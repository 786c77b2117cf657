package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.Rule
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import mu.KLogger
import mu.KotlinLogging
import org.slf4j.LoggerFactory

/**
 * Verifies the structure of the [Instruction] graph.
 */
abstract class InstructionGraphVerificationRule : Rule {
    /**
     * The logger is named after the concrete subclass, because javaClass is evaluated on the
     * runtime instance.
     */
    protected val log: KLogger = KotlinLogging.logger(LoggerFactory.getLogger(javaClass))

    override fun apply(context: RuleContext) {
        val graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()
        verify(context, graph)
    }

    /**
     * Verifies the structure of the [Instruction] graph.
     *
     * @param context The context
     * @param graph The graph
     */
    abstract fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>)

    protected fun instructionIndex(node: NodeEntity) = if (node is Instruction) node.index else null

    /**
     * Finds the label instructions that have no predecessors, together with the nodes that follow them.
     * These have no data flow and are to be left out of the verification.
     */
    protected fun labelsAndInstructionsToExclude(instructionGraph: Graph<NodeEntity, EdgeEntity>): Sequence<NodeEntity> {
        val result = mutableSetOf<NodeEntity>()

        // This loop fills result, but the method returns only the sequence built below, so result
        // never reaches the caller.
        instructionGraph.types.find<LabelInstruction>().forEach {
            if(instructionGraph.predecessorSet(it).isEmpty()) {
                result += it
            }
        }

        // a label instruction at index 0 without predecessors is logged as an error
        val labelInstructionsWithoutPredecessors = instructionGraph.types
            .find<LabelInstruction>()
            .filter { labelInstruction ->
                instructionGraph.predecessorSet(labelInstruction).isEmpty().also {
                    if(it && labelInstruction.index == 0) {
                        log.error { "LabelInstruction with index 0 has empty predecessor set" }
                    }
                }
            }

        // The successors of a label without predecessors are excluded as well, since no data flow
        // reaches them either.
        val boneLabelsCreatedByLabelInstructionsWithoutPredecessors = labelInstructionsWithoutPredecessors
            .flatMap { instructionGraph.successorSet(it) }

        // Sequences are lazy, so the filter and its error logging run again each time the returned
        // sequence is iterated.
        return labelInstructionsWithoutPredecessors +
                boneLabelsCreatedByLabelInstructionsWithoutPredecessors
    }

    /**
     * Used for ordering: the entry label sorts first (0), an instruction at index i scores i + 2,
     * and the exit label scores 1000, so methods with 998 or more instructions would sort at or
     * after the exit label. Any other node scores -1.
     */
    internal fun score(node: NodeEntity) = when (node) {
        is Instruction -> node.index + 2
        SentinelLabel.ENTRY_LABEL -> 0
        SentinelLabel.EXIT_LABEL -> 1000
        else -> -1
    }
}
