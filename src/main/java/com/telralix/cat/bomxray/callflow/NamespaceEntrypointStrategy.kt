/*
 * Base strategy that filters workspace entries by namespace. Setting namespaces rebuilds one
 * matcher per string, either regex or prefix. within consults those matchers, and create keeps the
 * non-abstract, non-synthetic methods of the matching classes.
 */
package com.telralix.cat.bomxray.callflow

import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace
import com.telralix.cat.bomxray.workspace.WorkspaceEntry

abstract class NamespaceEntrypointStrategy : EntrypointStrategy {
    var namespaces : List<String> = listOf<String>()
        set(value) {
            field = value
            // Matchers are assigned only in this setter, so they stay in step with namespaces.
            matchers = value.map{it ->
                if (RegexMatcher.isRegex(it)) RegexMatcher.create(it)
                else PrefixMatcher(it)
            }
        }

    protected fun WorkspaceEntry.within(namespaces: List<String>): Boolean {
        // An empty list accepts every entry, including classes with no namespace.
        if (namespaces.isEmpty()) {
            return true
        }

        val namespace = this.klass.name.namespace
        // A class without a namespace never matches a non-empty list.
        if (namespace != null) {
            for (matcher in matchers) {
                if (matcher.match(namespace)) {
                    return true
                }
            }
        }
        return false
    }

    override fun create(workspace: Workspace): Set<SkeletonMethod> {
        val builder = EntrypointBuilder(workspace)
        builder.entries = { it.within(namespaces) }
        builder.methods = { !(it.qualifiers.hasAny("abstract", "synthetic"))}
        return builder.build().toSet()
    }

    private var matchers: List<NamespaceMatcher> = emptyList<NamespaceMatcher>()
}
