/*
 * A single shared no-argument function that returns the fixed text "Resolving classes".
 */
package com.telralix.cat.bomxray.workspace.builder

internal object ResolveClassesTaskRunClosure : () -> Any? {
    override fun invoke(): Any? {
        return "Resolving classes"
    }
}
