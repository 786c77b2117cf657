/*
 * Checks that every LabelInstruction not tagged DEAD_END opens its own block. The first Control
 * successor instruction must belong to that label, and a mismatch is reported as a failure with
 * the instruction index.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseOut

object BlockSanityOfSuccessorsForLabelInstruction : InstructionGraphVerificationRule() {

  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
    graph.types.find(LabelInstruction::class).filterNot {
      it.hasTag(ControlTags.DEAD_END)
    }.forEach {
      val index = instructionIndex(it)

      // Only the first successor is examined, and any further Control successors are ignored.
      val successor = graph.traverseOut(Control::class, Instruction::class, it).firstOrNull()
      // If there is no successor, or the successor is another LabelInstruction, the label passes
      // without comparison.
      if (successor != null && successor !is LabelInstruction) {
        if (it.label != successor.block) {
          context.failure("Found an Instruction successor with a mismatch between block and containing label for LabelInstruction: [$index]: $it")
        }
      }
    }
  }
}
