/*
 * Checks that each temporary and local variable node is tied into data flow. It gathers both kinds
 * of variable node, then inspects the Data edges touching each one. Problems are reported through
 * the rule context instead of stopping, so the check goes on over every node.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Every Variable (TemporaryVariable and LocalVariable) has at least *one* incident Data edge, and every incident Data
 * edge carries one of the READ, WRITE, ENTRY, EXIT, INTER_RETURN or INTER_ARG tags.
 */
private object TemporaryVariableLocalVariableDataFlow : BoneGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // Both type lookups are joined into one sequence typed by the shared BoneVariable
        // supertype, so a single loop covers both kinds.
        val variableNodes: Sequence<BoneVariable> = graph.types.find(TemporaryVariable::class) + graph.types.find(LocalVariable::class)
        variableNodes.forEach { node ->
            val incidentDataEdges: Sequence<Data> = graph.incidentEdges(node).filterIsInstance<Data>()
            // Only Data edges count, so a variable whose only edges are of other types fails here.
            if (incidentDataEdges.count() == 0) {
                context.failure("Variable has no incident Data edge: $node")
            }
            // For a node with no Data edges this filter is empty, so that node gets only the first
            // failure, not both.
            val badIncidentDataEdges = incidentDataEdges.filter {
                !it.hasTag(DataTags.READ, DataTags.WRITE, DataTags.ENTRY, DataTags.EXIT, DataTags.INTER_RETURN, DataTags.INTER_ARG)
            }
            // One failure is reported per node, however many of its edges lack an allowed tag.
            if (badIncidentDataEdges.any()) {
                context.failure("Variable has incident Data edge(s) without READ/WRITE/ENTRY tags: $node")
            }
        }
    }
}
