/*
 * When invoked, returns the text "Resolve field-descriptor: " followed by the string form of the
 * wrapped descriptor.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.skeleton.FieldDescriptor

internal class ResolveClassesTaskResolveFieldDescriptorClosure(
    private val descriptor: FieldDescriptor,
) : () -> Any? {
    override fun invoke(): Any? {
        return "Resolve field-descriptor: $descriptor"
    }
}
