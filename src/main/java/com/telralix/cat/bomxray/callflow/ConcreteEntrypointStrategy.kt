/*
 * Selects entry points from non-interface, non-annotation classes in the configured namespaces,
 * and keeps their methods not qualified abstract or synthetic, by setting filters on an
 * EntrypointBuilder.
 */
package com.telralix.cat.bomxray.callflow

import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace

/**
 * Namespace matching + concrete-only entry point strategy.
 */
class ConcreteEntrypointStrategy : NamespaceEntrypointStrategy() {
    override fun create(workspace: Workspace): Set<SkeletonMethod> {
        val builder = EntrypointBuilder(workspace)
        // Interfaces and annotations are excluded here, unlike in the base strategy's class
        // filter.
        builder.entries = {it.within(namespaces) && it.klass.kind !in setOf(ClassKinds.INTERFACE_KIND, ClassKinds.ANNOTATION_KIND)}
        builder.methods = {!(it.qualifiers.hasAny("abstract", "synthetic"))}
        return builder.build().toSet()
    }

    override fun toString(): String {
        // With namespaces [a.b], this yields "CONCRETE[a.b]".
        return "CONCRETE$namespaces"
    }
}
