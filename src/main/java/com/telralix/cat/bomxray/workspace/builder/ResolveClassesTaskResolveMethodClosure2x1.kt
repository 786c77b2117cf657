/*
 * When invoked, returns "Exception[i]: " with the stored index inside the brackets and the wrapped
 * exception class after it.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.skeleton.SkeletonClass

internal class ResolveClassesTaskResolveMethodClosure2x1(
    private val i: Int,
    private val exceptionClass: SkeletonClass,
) : () -> Any? {
    override fun invoke(): Any? {
        return "Exception[$i]: $exceptionClass"
    }
}
