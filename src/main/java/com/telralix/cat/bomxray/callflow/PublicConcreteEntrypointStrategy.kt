/*
 * Like the concrete strategy, this selects entry points from non-interface, non-annotation classes
 * in the configured namespaces. It keeps only methods qualified public and neither abstract nor
 * synthetic.
 */
package com.telralix.cat.bomxray.callflow

import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace

/**
 * Namespace matching + public-only entry point strategy.
 */
class PublicConcreteEntrypointStrategy : NamespaceEntrypointStrategy() {
    override fun create(workspace: Workspace): Set<SkeletonMethod> {
        val builder = EntrypointBuilder(workspace)
        builder.entries = {it.within(namespaces) && it.klass.kind !in setOf(ClassKinds.INTERFACE_KIND, ClassKinds.ANNOTATION_KIND)}
        builder.methods = {it.qualifiers.hasAny("public") &&
                !(it.qualifiers.hasAny("abstract", "synthetic"))}
        return builder.build().toSet()
    }

    override fun toString(): String {
        // With namespaces [a.b], this yields "PUBLIC-CONCRETE[a.b]".
        return "PUBLIC-CONCRETE$namespaces"
    }
}
