/*
 * Comparator placing BoneLabel values in ascending index order; equal indices compare as zero.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel

class BonesLabelsInvokeInlinedSortedByClosure2x1 : Comparator<BoneLabel> {
    override fun compare(a: BoneLabel, b: BoneLabel) = compareValues(a.index, b.index)
}
