/*
 * Comparator sorting LocalVariable ascending by index; with a stable sort, ties keep input order.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.variable.LocalVariable

class BonesLocalVariablesInvokeInlinedSortedByClosure2x1 : Comparator<LocalVariable> {
    override fun compare(a: LocalVariable, b: LocalVariable) = compareValues(a.index, b.index)
}
