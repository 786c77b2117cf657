/*
 * Narrows a call site's candidate target methods to those that could run, given a set of
 * instantiated class names computed once when the filter is built. Virtual and interface calls
 * keep only candidates declared in an instantiated class. For each instantiated class assignable
 * to the call's owner that declares no candidate, they also add the closest concrete match found
 * in that class's lineage. Other call kinds return the candidates unchanged.
 */
package com.telralix.cat.bomxray.java.callflow

import com.google.common.collect.Iterables
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.MethodFinder
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace
import com.telralix.cat.bomxray.workspace.WorkspaceEntry

/**
 * Filter providing Rapid Type Analysis Plus (RTA+) for virtual and interface calls.
 */
class RtaPlusInvokeMethodFilter(classNameFactory: ClassNameFactory, private val workspace: Workspace) :
    Function3<SkeletonMethod, MethodInvoke, Set<SkeletonMethod>, Set<SkeletonMethod>> {
    private val instantiatedClassNames = computeInstantiatedClassNames(classNameFactory, workspace)

    override fun invoke(caller: SkeletonMethod, invoke: MethodInvoke, methods: Set<SkeletonMethod>): Set<SkeletonMethod> {
        return when (invoke.kind) {
            InvokeKinds.VIRTUAL_KIND, InvokeKinds.INTERFACE_KIND -> {
                val compatibleClasses = workspace.assignableTo(invoke.signature.owner)
                    .map { name -> name.name }
                val atLeastOneCompatibleClassIsInstantiated = compatibleClasses.any { name ->
                    instantiatedClassNames.contains(name)
                }
                val targets = mutableSetOf<SkeletonMethod>()

                // With no candidates, only the owner's lineage is searched, and only if some
                // compatible class is instantiated. With no candidates and none instantiated, the
                // else branch finds no instantiated compatible class, so the result is empty.
                if (methods.isEmpty() && atLeastOneCompatibleClassIsInstantiated) {
                    closestInLineage(invoke.signature, workspace.entry(invoke.signature.owner))?.let {
                        targets.add(it)
                    }
                } else {
                    // Add any method that is declared in an instantiated class
                    for (method in methods) {
                        // A candidate declared in a class outside the instantiated set is dropped,
                        // even when it is the only candidate.
                        if (instantiatedClassNames.contains(method.declaringClass.name)) {
                            targets.add(method)
                        }
                    }

                    // For each compatible and instantiated class that does not declare one of the candidate
                    // methods, include the closest implementation in its lineage.
                    compatibleClasses.filter { name -> instantiatedClassNames.contains(name) }
                        .minus(methods.map { method -> method.declaringClass.name })
                        .forEach { name ->
                            closestInLineage(invoke.signature, workspace.entry(name))?.let {
                                targets.add(it)
                            }
                        }
                }

                targets
            }

            else -> methods
        }
    }

    /**
     * Searches the entry's supers followed by its interfaces for a concrete method matching both
     * name and descriptor. A null result means nothing matched, and callers then add nothing.
     */
    private fun closestInLineage(signature: MethodSignature, entry: WorkspaceEntry): SkeletonMethod? {
        return MethodFinder.closestImplementationOf(
            signature,
            MethodFinder.CONCRETE.and(MethodFinder.NAME_DESCRIPTOR),
            Iterables.concat(entry.allSupers, entry.allInterfaces)
        )
    }
}
