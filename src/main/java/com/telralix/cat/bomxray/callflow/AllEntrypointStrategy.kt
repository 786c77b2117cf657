/*
 * Treats every method of the non-interface, non-annotation classes within the configured
 * namespaces as an entry point, whatever its visibility or abstractness.
 */
package com.telralix.cat.bomxray.callflow

import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace

class AllEntrypointStrategy : NamespaceEntrypointStrategy() {
    override fun create(workspace: Workspace): Set<SkeletonMethod> {
        val builder = EntrypointBuilder(workspace)

        builder.entries = { it.within(namespaces) &&
            (it.klass.kind !in setOf(ClassKinds.INTERFACE_KIND, ClassKinds.ANNOTATION_KIND))
        }

        // There is no method filter, so private, abstract and synthetic methods all pass.
        builder.methods = { true }

        return builder.build().toSet()
    }

    override fun toString(): String {
        return "ALL$namespaces"
    }
}
