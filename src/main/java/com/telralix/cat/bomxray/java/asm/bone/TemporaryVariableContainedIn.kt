package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseIn

/**
 * Every [TemporaryVariable] should be:
 *
 *   1. Contained in a [BoneStatement] or [com.telralix.cat.bomxray.bone.expression.BoneExpression]
 *   2. Contained in at least one [AssignStatement]
 *   3. If Contained in a [com.telralix.cat.bomxray.bone.expression.BoneExpression], then every
 *      DATA edge between them carries the `df:read` or `df:write` tag
 */
internal object TemporaryVariableContainedIn : BoneGraphVerificationRule() {

    /**
     * The three checks are independent, so one variable can report up to three failures; a
     * variable with no containers fails checks 1 and 2 together.
     */
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (node in graph.types.find<TemporaryVariable>()) {

            // 1. Contained in a BoneStatement or a BoneExpression

            if (graph
                    .traverseIn(Contains::class, node)
                    .filter { it is BoneStatement || it is BoneExpression }
                    .none()
            ) {
                // Check 2 does not imply this one, since traversal results are filtered
                // separately, so both are kept.
                context.failure("TemporaryVariable is not Contained in a BoneStatement or BoneExpression: $node")
            }

            // 2. Contained in at least one AssignStatement

            if (graph
                    .traverseIn(Contains::class, node)
                    .filterIsInstance<AssignStatement>()
                    .count() < 1
            ) {
                // Any AssignStatement container also satisfies check 1, so this is the stricter
                // condition.
                context.failure("TemporaryVariable is not Contained in >= 1 AssignStatement: $node")
            }

            // 3. DATA edges to containing BoneExpressions carry
            // the `df:read` or `df:write` tag

            if (graph
                    .traverseIn(Contains::class, node)
                    .filterIsInstance<BoneExpression>()
                    .any { expression ->
                        !(graph.edgesConnectingSet(node, expression) union graph.edgesConnectingSet(expression, node))
                            .filterIsInstance<Data>()
                            .all { it.hasTag(DataTags.READ, DataTags.WRITE) }
                    }
            ) {
                // Edges are gathered in both directions; only DATA edges are judged, so an
                // expression joined by no DATA edge passes, as all over an empty set is true.
                context.failure("TemporaryVariable connected to BoneExpression via Contains is not connected to it by DATA with a df:read or df:write tag: $node")
            }
        }
    }
}
