/*
 * Selects call-graph entry points from the workspace. A method qualifies if it is public or
 * protected, not abstract and not synthetic, and belongs to a concrete class within the configured
 * namespaces. The result is returned as a set.
 */
package com.telralix.cat.bomxray.callflow

import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace

class AccessibleConcreteEntrypointStrategy : NamespaceEntrypointStrategy() {

    override fun create(workspace: Workspace): Set<SkeletonMethod> {
        val builder = EntrypointBuilder(workspace)

        // Keeps classes within the namespaces unless they are interfaces or annotations.
        builder.entries = { it.within(namespaces) &&
            (it.klass.kind !in setOf(ClassKinds.INTERFACE_KIND, ClassKinds.ANNOTATION_KIND))
        }

        // A method passes only if it is public or protected and neither abstract nor synthetic.
        // Methods with neither visibility qualifier are dropped.
        builder.methods = { method ->
            (method.qualifiers.hasAny("public", "protected") &&
                !method.qualifiers.hasAny("abstract", "synthetic"))
        }

        return builder.build().toSet()
    }

    override fun toString(): String {
        return "ACCESSIBLE-CONCRETE$namespaces"
    }

}
