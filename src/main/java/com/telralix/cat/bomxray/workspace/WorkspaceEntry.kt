package com.telralix.cat.bomxray.workspace

import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.container.SkeletonContainer

/**
 * A class of the workspace with the container it came from and its resolved structure; the
 * structure is filled in by the workspace builder tasks.
 */
class WorkspaceEntry(val container: SkeletonContainer, val klass: SkeletonClass) {
    /**
     * Direct super classes, resolved (or phantom).
     */
    val supers: MutableSet<SkeletonClass> = linkedSetOf()

    /**
     * Directly implemented interfaces, resolved (or phantom).
     */
    val interfaces: MutableSet<SkeletonClass> = linkedSetOf()

    /**
     * Classes of the annotations on the class, resolved (or phantom).
     */
    val annotations: MutableSet<SkeletonClass> = linkedSetOf()

    /**
     * All super classes, transitively.
     */
    var allSupers: Set<SkeletonClass> = emptySet()

    /**
     * All interfaces, transitively, including those of the super classes.
     */
    var allInterfaces: Set<SkeletonClass> = emptySet()

    /**
     * Classes that extend this class, directly or not.
     */
    var extenders: Collection<SkeletonClass> = emptySet()

    /**
     * Classes that implement this interface, directly or not.
     */
    var implementors: Collection<SkeletonClass> = emptySet()

    /**
     * Filters eagerly into a new list on each call.
     */
    fun findMethods(predicate: (SkeletonMethod) -> Boolean): Iterable<SkeletonMethod> = klass.methods.filter(predicate)

    /**
     * Shows only the container id, not the whole container.
     */
    override fun toString(): String = "WorkspaceEntry(klass=$klass, container=${container.id})"
}
