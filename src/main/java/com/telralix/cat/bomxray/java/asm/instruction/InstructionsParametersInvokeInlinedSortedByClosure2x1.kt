/*
 * Orders parameter frame values by ascending index, so sorting lists them in index order.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import java.util.Comparator

class InstructionsParametersInvokeInlinedSortedByClosure2x1 : Comparator<ParameterFrameValue> {
    override fun compare(a: ParameterFrameValue, b: ParameterFrameValue): Int = compareValues(a.index, b.index)
}
