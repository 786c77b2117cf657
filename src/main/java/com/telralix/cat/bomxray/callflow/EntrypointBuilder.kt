/*
 * Lazily collects entry-point methods: first the matching workspace entries, then their matching
 * methods, dropping phantom classes and phantom methods.
 */
package com.telralix.cat.bomxray.callflow

import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace
import com.telralix.cat.bomxray.workspace.WorkspaceEntry

class EntrypointBuilder(private val workspace: Workspace) {
    /**
     * Both filters accept everything by default; callers replace them before calling build.
     */
    var entries : (WorkspaceEntry) -> Boolean = {true}
    var methods : (SkeletonMethod) -> Boolean = {true}

    fun build() : Sequence<SkeletonMethod> {
        return workspace.findEntries(entries)
                .filter{!it.klass.isPhantom}
                .flatMap { it.findMethods(methods) }
                .filter { !it.isPhantom }
    }
}
