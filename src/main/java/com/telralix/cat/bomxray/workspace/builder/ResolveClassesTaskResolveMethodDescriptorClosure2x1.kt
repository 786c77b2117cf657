/*
 * When invoked, returns "Parameter[i]: " with the stored index inside the brackets and the wrapped
 * parameter class after it.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.skeleton.SkeletonClass

internal class ResolveClassesTaskResolveMethodDescriptorClosure2x1(
    private val i: Int,
    private val parameterClass: SkeletonClass,
) : () -> Any? {
    override fun invoke(): Any? {
        return "Parameter[$i]: $parameterClass"
    }
}
