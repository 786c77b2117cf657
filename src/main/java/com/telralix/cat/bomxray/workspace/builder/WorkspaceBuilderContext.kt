/*
 * Holds the mutable state that build tasks share through task attributes; WorkspaceBuilder turns
 * it into a Workspace once the task run ends.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.google.common.collect.HashMultimap
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.PhantomClass
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.WorkspaceEntry
import com.telralix.cat.bomxray.workspace.container.SkeletonContainer

internal class WorkspaceBuilderContext {
    val containers = mutableListOf<SkeletonContainer>()
    val entries = mutableMapOf<ClassName, WorkspaceEntry>()
    /**
     * One phantom per name: putting a name again replaces its phantom, and only the values reach
     * the Workspace.
     */
    val phantoms = mutableMapOf<ClassName, PhantomClass>()
    val namespaces = HashMultimap.create<String, SkeletonClass>()
    val extenders = HashMultimap.create<ClassName, SkeletonClass>()
    val implementors = HashMultimap.create<ClassName, SkeletonClass>()
}
