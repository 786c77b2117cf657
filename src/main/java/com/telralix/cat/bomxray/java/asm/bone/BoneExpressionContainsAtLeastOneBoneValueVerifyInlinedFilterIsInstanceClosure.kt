/*
 * A stateless predicate that is true only for BoneValue instances, shared through INSTANCE for
 * filter calls.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.value.BoneValue

class BoneExpressionContainsAtLeastOneBoneValueVerifyInlinedFilterIsInstanceClosure : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is BoneValue

    companion object {
        @JvmField
        val INSTANCE = BoneExpressionContainsAtLeastOneBoneValueVerifyInlinedFilterIsInstanceClosure()
    }
}
