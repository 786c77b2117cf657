/*
 * When invoked, returns the text "Resolve method-descriptor: " followed by the string form of the
 * wrapped descriptor.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.skeleton.MethodDescriptor

internal class ResolveClassesTaskResolveMethodDescriptorClosure(
    private val descriptor: MethodDescriptor,
) : () -> Any? {
    override fun invoke(): Any? {
        return "Resolve method-descriptor: $descriptor"
    }
}
