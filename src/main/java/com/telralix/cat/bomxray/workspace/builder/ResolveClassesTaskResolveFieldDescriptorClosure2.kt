/*
 * When invoked, returns the text "Type: " followed by the string form of the wrapped class.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.skeleton.SkeletonClass

internal class ResolveClassesTaskResolveFieldDescriptorClosure2(
    private val type: SkeletonClass,
) : () -> Any? {
    override fun invoke(): Any? {
        return "Type: $type"
    }
}
