/*
 * A graph verification rule that walks every BoneExpression node found through the graph's type
 * index and reports a failure on the rule context for each one with no operator tag.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tags

private object BoneExpressionHasOperatorTag : BoneGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val types = graph.types

        types.find<BoneExpression>().forEach { expression ->
            val tags = expression.tags

            // Prefix match on the OPERATOR tag name, so any tag whose name extends it counts, and
            // one such tag is enough.
            if (!tags.any { it.name.startsWith(StructureTags.OPERATOR.name) }) {
                context.failure("BoneExpression is not tagged with an operator: $expression")
            }
        }
    }
}
