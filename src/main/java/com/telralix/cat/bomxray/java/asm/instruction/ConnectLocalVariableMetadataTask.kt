/*
 * Links local-variable metadata to the stores that define the values read from its slot. For each
 * metadata entity from the InstructionsBuilderContext, it takes the load frame values attached
 * through Meta edges. It follows their incoming Data edges to a store on the same slot with the
 * load's matching type, then adds a meta edge from that store to the metadata. Both the builder
 * context and the mutable graph must be present in the task attributes.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseIn

import mu.KotlinLogging
import org.objectweb.asm.Opcodes

class ConnectLocalVariableMetadataTask : Task {

  /**
   * Connects each LocalVariableMetadata entity, via a meta edge, to the store CopyOperationFrameValue
   * entities that feed the loads of its slot.
   */
  override fun run(context: TaskContext) {
    val localVariableMetadata = context.attributes.require(InstructionsBuilderContext::class).localVariableMetadata
    val graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()

    localVariableMetadata.forEach { lvm ->
      val formatValuesToConnect = mutableListOf<CopyOperationFrameValue>()

      // find all load operations that are accessing this slot
      val loadInstructions = graph.traverseIn(Meta::class, CopyOperationFrameValue::class, lvm).filter { load ->
        load.instruction.opcode in Opcodes.ILOAD..Opcodes.ALOAD
      }

      // Only the first matching store per load is kept, so a load fed by several stores links just
      // one of them.
      loadInstructions.forEach { li ->
        graph.traverseIn(Data::class, CopyOperationFrameValue::class, li).filter { cofv ->
          val opcode = cofv.instruction.opcode

          // A load pairs only with the store of its own type, so a DLOAD of slot 2 matches a
          // DSTORE to slot 2 but not an ISTORE or a DSTORE to slot 4.
          when (li.instruction.opcode) {
            Opcodes.ILOAD -> cofv.slot == li.slot && opcode == Opcodes.ISTORE
            Opcodes.LLOAD -> cofv.slot == li.slot && opcode == Opcodes.LSTORE
            Opcodes.FLOAD -> cofv.slot == li.slot && opcode == Opcodes.FSTORE
            Opcodes.DLOAD -> cofv.slot == li.slot && opcode == Opcodes.DSTORE
            Opcodes.ALOAD -> cofv.slot == li.slot && opcode == Opcodes.ASTORE
            else          -> false
          }

        }.firstOrNull()?.let { formatValuesToConnect.add(it) }
      }

      // A store found through several loads is listed once per load, and addMetaEdge is called for
      // each entry.
      formatValuesToConnect.forEach { cofv ->
        // add meta edge
        graph.addMetaEdge(cofv, lvm)
      }
    }
  }

  companion object {
    private val log = KotlinLogging.logger {}
  }
}
