/*
 * Comparator that sorts LocalVariableMetadata entries ascending by index; equal indices tie.
 */
package com.telralix.cat.bomxray.bone

class BonesLocalVariableMetadataInvokeInlinedSortedByClosure2x1 : Comparator<LocalVariableMetadata> {
    override fun compare(a: LocalVariableMetadata, b: LocalVariableMetadata) = compareValues(a.index, b.index)
}
