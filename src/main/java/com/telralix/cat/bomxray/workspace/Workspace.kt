package com.telralix.cat.bomxray.workspace

import com.google.common.collect.Multimap
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.PhantomClass
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.container.SkeletonContainer

/**
 * All classes found in the scanned containers, plus phantoms for the classes they refer to but
 * that were not found, with their resolved structure.
 */
class Workspace(
    val entries: Map<ClassName, WorkspaceEntry>,
    val namespaces: Multimap<String, SkeletonClass>,
    val phantoms: Collection<PhantomClass>,
    val extenders: Multimap<ClassName, SkeletonClass>,
    val implementors: Multimap<ClassName, SkeletonClass>
) {
    /**
     * Distinct containers of the entries, phantom container included when there are phantoms.
     */
    val containers: Collection<SkeletonContainer>
        get() = entries.values.mapTo(linkedSetOf()) { it.container }

    /**
     * Recomputed on each read: one class per entry, in the entries map's order.
     */
    val classes: Collection<SkeletonClass>
        get() = entries.values.map { it.klass }

    /**
     * The entry of the named class; throws {@link IllegalStateException} when there is none.
     */
    fun entry(name: ClassName): WorkspaceEntry = entries[name] ?: throw IllegalStateException("Missing entry for class-name: $name")

    /**
     * Lazy: the predicate runs only while the sequence is consumed, and each new consumption walks
     * the entries again.
     */
    fun findEntries(predicate: (WorkspaceEntry) -> Boolean): Sequence<WorkspaceEntry> = entries.values.asSequence().filter(predicate)

    /**
     * The named class itself plus every class extending or implementing it.
     */
    fun assignableTo(name: ClassName): Collection<SkeletonClass> {
        // A linked set keeps the named class first and keeps a class only once, even when it both
        // extends and implements the name.
        val result = linkedSetOf<SkeletonClass>()
        // A name without an entry still yields its extenders and implementors.
        entries[name]?.let { result.add(it.klass) }
        result.addAll(extenders[name])
        result.addAll(implementors[name])
        return result
    }

    /**
     * Sizes only, so logging a large workspace stays short.
     */
    override fun toString(): String = "Workspace(entries=${entries.size}, phantoms=${phantoms.size}, namespaces=${namespaces.keySet().size})"
}
