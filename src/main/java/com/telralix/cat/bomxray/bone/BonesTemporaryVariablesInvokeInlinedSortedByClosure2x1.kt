/*
 * Orders TemporaryVariable values ascending by their unique property rather than an index.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.variable.TemporaryVariable

class BonesTemporaryVariablesInvokeInlinedSortedByClosure2x1 : Comparator<TemporaryVariable> {
    override fun compare(a: TemporaryVariable, b: TemporaryVariable) = compareValues(a.unique, b.unique)
}
