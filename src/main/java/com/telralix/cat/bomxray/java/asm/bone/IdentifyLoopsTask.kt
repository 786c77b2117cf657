/*
 * Finds loops in the control flow between bone statements as one task step. It reads the
 * statements from the builder context and the shared mutable graph from the task attributes. It
 * narrows the graph to statements and control-flow edges, runs the iterative loop identifier from
 * the entry statement, and records each statement's loop header. It then traces the result.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.IterativeLoopIdentifier
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

import mu.KotlinLogging

internal class IdentifyLoopsTask : Task {
    override fun run(context: TaskContext) {
        // Given resources
        val builderContext = context.attributes.require(BonesBuilderContext::class)
        val statements = builderContext.statements

        // Internal resources
        val graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()
        // Keeps only statement nodes and control-flow edges, so the loop search follows control
        // flow alone and no other kind of edge.
        val statementControlGraph = graph.subgraph(
            graph.types.find<BoneStatement>().toSet(),
            graph.types.find<ControlFlowEdge>().toSet()
        )

        // Produced resources
        val loopHeaders = mutableMapOf<BoneStatement, BoneStatement>()

        // Identify the loops from the entry statement.
        val identifier = IterativeLoopIdentifier(statementControlGraph)
        // Throws if no statement carries the entry tag; if several do, the first in statement
        // order is used.
        val entryStatement = statements.first { it.hasTag(ControlTags.ENTRY) }
        // The identifier's result maps each loop member statement to its header statement.
        loopHeaders.putAll(identifier.identifyLoopsIteratively(entryStatement))

        // Logging
        if (log.isTraceEnabled) {
            log.trace { "Loop headers:" }
            statements.asSequence()
                .filter { it.hasTag(ControlTags.LOOP_HEAD) }
                .forEach { log.trace { "${it.block?.index}: $it" } }
            log.trace { "# Loop members: ${loopHeaders.keys.size}" }
            log.trace { "Statement -> Loop Header: " }
            loopHeaders.entries.forEach { log.trace { "${it.key.block?.index}: ${it.key} -> ${it.value.block?.index}: ${it.value}" } }
        }

        log.trace { "${loopHeaders.values.size} Loops identified" }
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
