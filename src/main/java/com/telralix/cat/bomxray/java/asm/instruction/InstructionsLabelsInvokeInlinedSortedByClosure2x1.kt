/*
 * Orders labels by ascending index; stable sorts keep equal-index labels in their input order.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel

import java.util.Comparator

class InstructionsLabelsInvokeInlinedSortedByClosure2x1 : Comparator<BoneLabel> {
    override fun compare(a: BoneLabel, b: BoneLabel): Int = compareValues(a.index, b.index)
}
