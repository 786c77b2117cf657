/*
 * When invoked, returns the text "Resolve method: " followed by the string form of the wrapped
 * method.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.skeleton.SkeletonMethod

internal class ResolveClassesTaskResolveMethodClosure(
    private val method: SkeletonMethod,
) : () -> Any? {
    override fun invoke(): Any? {
        return "Resolve method: $method"
    }
}
