/*
 * Checks each Instruction tagged USES, skipping those excluded by the UNREACHABLE and DEAD_END
 * tags. It collects the nodes that reach the use through DefUse edges, keeping a source only if at
 * least one of those edges is not tagged MERGE. It reports a failure unless that set is non-empty
 * and every member either defines the use's slot or is a DEFINES-tagged parameter.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.DefUse
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * All `USES` [Instruction]s have a [DefUse] connection to the definitions for their slot.
 */
internal object DefUseConnectivityForLoadStoreInstructions : InstructionGraphVerificationRule() {
  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
    graph.types.find<Instruction>()
        .filter { it.hasTag(DataTags.USES) }
        .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
        .forEach { use ->
          val index = instructionIndex(use)
          // only sources with at least one non-MERGE DefUse edge into the use count
          val defs = graph.traverseIn(DefUse::class, use)
              .filter { def ->
                graph.edgesConnecting(def, use)
                    .filterIsInstance<DefUse>()
                    .any { !it.hasTag(DataTags.MERGE) }
              }

          // && binds tighter than ||, so a DEFINES-tagged ParameterFrameValue passes with no slot
          // comparison, while an Instruction must define the same slot. The defs.any() guard
          // matters because all() on an empty collection is true, so a use with no qualifying
          // definition would otherwise pass.
          val allDefsForSlot =
              defs.any()
                  && defs.all { def ->
                def is ParameterFrameValue
                    && def.hasTag(DataTags.DEFINES)
                    || def is Instruction
                    && def.slot == use.slot
                    && def.hasTag(DataTags.DEFINES)
              }

          if (!allDefsForSlot) {
            context.failure("An Instruction tagged USES does not receive DefUse edge from a corresponding DEFINES node for that slot [$index]: $use")
          }
        }
  }
}
