/*
 * Walks every statement tagged HEAD and inspects its incoming Control edges whose other end is a
 * BoneLabel that is not a SentinelLabel. Each such edge missing the LABEL_HEAD tag produces its
 * own failure on the RuleContext, so a statement with two untagged label edges is reported twice.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Ensures that every incoming Control edge from a label to a statement tagged with HEAD is tagged with
 * LABEL_HEAD.
 *
 * Sentinel labels are ignored.
 */
internal object ControlFlowFromLabelToItsHeadStatement: BoneGraphVerificationRule() {
  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
    graph.types.find<BoneStatement>().filter { it.hasTag(ControlTags.HEAD) }.forEach { statement ->
      graph.inEdges(statement)
        .filterIsInstance<Control>()
        .filter {
          // For an in-edge the adjacent node is the source, so this picks out the node the control
          // flows from.
          val label = graph.incidentNodes(it).adjacentNode(statement)
          // Edges from statements or sentinel labels are dropped here and never checked for the
          // tag.
          label is BoneLabel && label !is SentinelLabel
        }
        .forEach { control ->
          if (!control.hasTag(StructureTags.LABEL_HEAD)) {
            // The source of this in-edge is the label checked by the filter.
            context.failure("Statement labeled with ${ControlTags.HEAD} has no incoming Control edge labeled ${StructureTags.LABEL_HEAD} from label ${graph.incidentNodes(control).source()}: $statement")
          }
        }
    }
  }
}
