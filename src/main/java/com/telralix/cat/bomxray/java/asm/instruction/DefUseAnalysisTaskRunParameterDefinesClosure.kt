package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.DefUse

/**
 * Checks if the parameter is in the given slot and has an incident DefUse edge
 */
internal class DefUseAnalysisTaskRunParameterDefinesClosure(private val slot: Int, private val task: DefUseAnalysisTask)
    : (ParameterFrameValue) -> Boolean {
    override fun invoke(it: ParameterFrameValue): Boolean {
        // Parameters in other slots never count as defining this slot.
        if (it.index == slot) {
            val graph = task.graph
            val defUses = graph.incidentEdges(it).filterIsInstance<DefUse>()
            // True when at least one DefUse edge touches the parameter, in either direction.
            return defUses.any()
        }
        return false
    }
}
