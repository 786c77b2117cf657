/*
 * Records each method invocation into a list, which, unlike the field set, keeps repeated
 * invocations.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodInvoke

internal class ClassFactoryImplCollectReferencesAddMethodClosure(
    private val invokedMethods: MutableList<MethodInvoke>,
) : (MethodInvoke) -> Boolean {

    override fun invoke(invoke: MethodInvoke): Boolean = invokedMethods.add(invoke)
}
