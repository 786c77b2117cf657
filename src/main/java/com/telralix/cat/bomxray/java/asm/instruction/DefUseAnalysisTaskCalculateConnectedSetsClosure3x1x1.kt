package com.telralix.cat.bomxray.java.asm.instruction

/**
 * Maps an instruction to its index
 */
internal object DefUseAnalysisTaskCalculateConnectedSetsClosure3x1x1 : (Instruction) -> Int {
  /**
   * Returns the instruction index, used to show a connected set by its indexes.
   */
  override fun invoke(node: Instruction): Int {
    return node.index
  }
}
