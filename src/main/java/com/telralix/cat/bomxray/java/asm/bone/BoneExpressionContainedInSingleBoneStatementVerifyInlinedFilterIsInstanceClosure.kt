/*
 * A stateless predicate that accepts only BoneStatement instances, with INSTANCE as a shared
 * reusable object for filters.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.statement.BoneStatement

class BoneExpressionContainedInSingleBoneStatementVerifyInlinedFilterIsInstanceClosure : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is BoneStatement

    companion object {
        @JvmField
        val INSTANCE = BoneExpressionContainedInSingleBoneStatementVerifyInlinedFilterIsInstanceClosure()
    }
}
