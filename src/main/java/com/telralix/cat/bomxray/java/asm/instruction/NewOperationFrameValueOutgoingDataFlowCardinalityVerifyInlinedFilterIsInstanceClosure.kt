/*
 * A predicate that returns true only when its argument is an Instruction; null gives false.
 */
package com.telralix.cat.bomxray.java.asm.instruction

object NewOperationFrameValueOutgoingDataFlowCardinalityVerifyInlinedFilterIsInstanceClosure : Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = p1 is Instruction
}
