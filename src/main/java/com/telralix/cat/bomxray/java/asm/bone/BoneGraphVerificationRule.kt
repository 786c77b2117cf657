/*
 * Base for rules that check a built graph: apply takes the graph from the rule context's
 * attributes and hands it, with the context, to the subclass's verify.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.common.rule.Rule
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

import mu.KotlinLogging

import org.slf4j.LoggerFactory

abstract class BoneGraphVerificationRule : Rule {
    /**
     * Named after the concrete subclass, so log lines show which rule emitted them.
     */
    protected val log = KotlinLogging.logger(LoggerFactory.getLogger(javaClass))

    override fun apply(context: RuleContext) {

        @Suppress("UNCHECKED_CAST")
        val graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()

        verify(context, graph)
    }

    abstract fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>)
}
