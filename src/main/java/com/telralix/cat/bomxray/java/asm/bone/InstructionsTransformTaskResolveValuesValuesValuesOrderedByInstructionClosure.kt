/*
 * A predicate that is true for any NodeEntity that is not a SentinelLabel, so filtering with it
 * removes only sentinel labels.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.graph.schema.NodeEntity

internal object InstructionsTransformTaskResolveValuesValuesValuesOrderedByInstructionClosure: (NodeEntity) -> Boolean {
    override fun invoke(entity: NodeEntity) = entity !is SentinelLabel
}
