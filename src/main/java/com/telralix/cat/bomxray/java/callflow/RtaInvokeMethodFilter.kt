/*
 * Serves as the call graph builder's invokeMethodFilter for the RTA algorithm. It narrows the
 * resolved targets of virtual and interface calls to methods whose declaring class is instantiated
 * somewhere in the workspace.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace

/**
 * Reduces resolved invoke methods by those that are instantiated by the workspace (aka RTA).
 */
class RtaInvokeMethodFilter(
    classNameFactory: ClassNameFactory,
    workspace: Workspace
) : (SkeletonMethod, MethodInvoke, Set<SkeletonMethod>) -> Set<SkeletonMethod> {
    /**
     * This set is computed once at construction, and every call then reuses it, so workspace
     * changes made later are not seen.
     */
    private val instantiatedClassNames: Set<ClassName> = computeInstantiatedClassNames(classNameFactory, workspace)

    override fun invoke(caller: SkeletonMethod, invoke: MethodInvoke, methods: Set<SkeletonMethod>): Set<SkeletonMethod> {
        // Static, special and other kinds pass through unchanged. A filtered call returns a new
        // set, which is empty when no target's declaring class is instantiated.
        return when (invoke.kind) {
            InvokeKinds.VIRTUAL_KIND,
            InvokeKinds.INTERFACE_KIND -> methods.filterTo(mutableSetOf()) { method ->
                this.instantiatedClassNames.contains(method.declaringClass.name)
            }

            else -> methods
        }
    }
}
