/*
 * When invoked, returns the text "Returns: " followed by the string form of the wrapped return
 * class.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.skeleton.SkeletonClass

internal class ResolveClassesTaskResolveMethodDescriptorClosure3(
    private val returnClass: SkeletonClass,
) : () -> Any? {
    override fun invoke(): Any? {
        return "Returns: $returnClass"
    }
}
