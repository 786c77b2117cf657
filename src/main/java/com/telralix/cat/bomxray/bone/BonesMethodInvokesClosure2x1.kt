/*
 * Function object returning the MethodInvoke held in a StandardInvokeExpression's invoke property,
 * with no other work.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.skeleton.MethodInvoke

internal object BonesMethodInvokesClosure2x1 : (StandardInvokeExpression) -> MethodInvoke {
    override fun invoke(it: StandardInvokeExpression): MethodInvoke = it.invoke
}
