/*
 * Builds the set of class names that some Java method in the workspace creates, and the RTA filter
 * uses this set. Every method of every workspace entry is visited, and methods that are not
 * JavaMethod add nothing.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.java.type.JavaClassType
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.workspace.Workspace

/**
 * Find all instantiated class names.
 *
 * This uses the _instantiated types_ identified in each [JavaMethod] of the workspace.
 */
internal fun computeInstantiatedClassNames(classNameFactory: ClassNameFactory, workspace: Workspace): Set<ClassName> {
    // The set keeps each name only once, however many methods instantiate the same class.
    val result = mutableSetOf<ClassName>()

    workspace.entries.values
        .forEach { entry ->
            entry.klass.methods.forEach { method ->
                if (method is JavaMethod) {
                    // Only class types are turned into names, and any other instantiated type is
                    // ignored.
                    method.instantiatedTypes.forEach { type ->
                        if (type is JavaClassType) {
                            result.add(classNameFactory.create(type))
                        }
                    }
                }
            }
        }

    return result
}
