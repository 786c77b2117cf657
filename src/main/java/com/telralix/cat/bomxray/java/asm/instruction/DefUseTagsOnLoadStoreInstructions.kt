/*
 * Scans the Instruction nodes twice: once for the five typed local-variable load opcodes and once
 * for the five store opcodes. A single failure is reported if any load lacks the USES tag or any
 * store lacks the DEFINES tag.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import org.objectweb.asm.Opcodes

/**
 * Verifies that all `*Load` instructions are tagged `USES` and all `*Store` instructions are tagged `DEFINES`.
 */
internal object DefUseTagsOnLoadStoreInstructions
  : InstructionGraphVerificationRule()
{

  override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
    val loadValidUse = graph.types.find<Instruction>()
        .filter { node ->
          when (node.instruction.opcode) {
            Opcodes.ILOAD, Opcodes.LLOAD, Opcodes.FLOAD, Opcodes.DLOAD, Opcodes.ALOAD -> true
            else -> false
          }
        }
        .all { it.hasTag(DataTags.USES) }

    val storeValidDef = graph.types.find<Instruction>()
        .filter { node ->
          when (node.instruction.opcode) {
            Opcodes.ISTORE, Opcodes.LSTORE, Opcodes.FSTORE, Opcodes.DSTORE, Opcodes.ASTORE -> true
            else -> false
          }
        }
        .all { it.hasTag(DataTags.DEFINES) }

    // Both checks run before this test, so one message covers either kind of mismatch. A graph
    // with no loads or no stores counts as valid for that kind, because all() on no elements is
    // true.
    if (!loadValidUse || !storeValidDef) {
      context.failure("IINC or *LOAD or *STORE instructions don't have the correct def/use tags")
    }
  }
}
