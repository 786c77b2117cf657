/*
 * Casts a NodeEntity to Instruction; any other node kind throws ClassCastException, so inputs must
 * be narrowed to instructions beforehand.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.asm.instruction.Instruction

internal object InstructionsTransformTaskResolveValuesValuesValuesOrderedByInstructionClosure2: (NodeEntity) -> Instruction {
    override fun invoke(entity: NodeEntity) = entity as Instruction
}
