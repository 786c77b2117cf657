/*
 * Predicate that is true only for BoneStatement instances; null and other types yield false.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.statement.BoneStatement

object BonesBlockStatementsInlinedFilterIsInstanceClosure: (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is BoneStatement
}
