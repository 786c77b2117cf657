/*
 * Checks that every ReturnInstruction in the graph is connected by an edge to the sentinel exit
 * label. Each return without that connection is reported as a failure together with its
 * instruction index, so all unconnected returns appear.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

object ControlFlowFromReturnToSentinelExit : InstructionGraphVerificationRule() {

  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
    graph.types.find(ReturnInstruction::class).forEach {
      val index = instructionIndex(it)

      if (!graph.hasEdgeConnecting(it, SentinelLabel.EXIT_LABEL)) {
        context.failure("ReturnInstruction not connected to Sentinel exit: [$index]: $it")
      }
    }
  }
}
