/*
 * Computes every workspace entry's full sets of superclasses and interfaces, then records the
 * reverse links as extenders and implementors. run takes the entries and three shared multimaps
 * from the builder context. It resolves each entry once, filling the namespace, extender and
 * implementor multimaps, and only then copies each multimap's values onto the entry for its key.
 * Every hierarchy walk goes through collectHierarchyClasses, which looks up each referenced class
 * name in the entries map.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.google.common.collect.Multimap
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.WorkspaceEntry
import java.util.LinkedList
import mu.KotlinLogging
import kotlin.sequences.sequence

class ResolveStructureTask : Task {

    /**
     * Set only by run, so reading these fields before run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var entries: Map<ClassName, WorkspaceEntry>

    private lateinit var namespaces: Multimap<String, SkeletonClass>

    private lateinit var extenders: Multimap<ClassName, SkeletonClass>

    private lateinit var implementors: Multimap<ClassName, SkeletonClass>

    override fun run(context: TaskContext) {
        log.info { "Resolving class structure" }

        val builderContext = context.attributes.require(WorkspaceBuilderContext::class)

        entries = builderContext.entries
        namespaces = builderContext.namespaces
        extenders = builderContext.extenders
        implementors = builderContext.implementors

        // This pass must finish before the loops below, because resolving any later entry can
        // still add to extenders and implementors.
        entries.values.forEach { resolveStructure(it) }

        extenders.keys().forEach { className ->
            val entry = entryOf(className)
            // entryOf throws IllegalStateException when a key has no entry, so every class named
            // as a super or interface must be in entries.
            entry.extenders = extenders[className]
        }

        implementors.keys().forEach { className ->
            val entry = entryOf(className)
            entry.implementors = implementors[className]
        }
    }

    private fun resolveStructure(entry: WorkspaceEntry) {
        log.trace { "Resolve structure: ${entry.klass}" }

        // Classes whose name has no namespace are grouped under UNKNOWN_NAMESPACE.
        namespaces.put(
            entry.klass.name.namespace ?: UNKNOWN_NAMESPACE,
            entry.klass
        )

        entry.allSupers = supersOf(entry.klass)
        // For C extends B extends A, C is recorded as an extender of both B and A.
        entry.allSupers.forEach { klass ->
            extenders.put(klass.name, entry.klass)
        }

        entry.allInterfaces = interfacesOf(entry.klass)
        entry.allInterfaces.forEach { klass ->
            implementors.put(klass.name, entry.klass)
        }
    }

    /**
     * Follows only supers, so for C extends B extends A the result is {B, A}, and C itself is not
     * included.
     */
    private fun supersOf(klass: SkeletonClass): Set<SkeletonClass> {
        return collectHierarchyClasses(
            klass = klass,
            includes = SkeletonClass::supers,
            consider = null
        )
    }

    /**
     * Supers are passed as consider, so the walk also collects interfaces declared on
     * superclasses, plus the superinterfaces of those interfaces.
     */
    private fun interfacesOf(klass: SkeletonClass): Set<SkeletonClass> {
        return collectHierarchyClasses(
            klass = klass,
            includes = SkeletonClass::interfaces,
            consider = SkeletonClass::supers
        )
    }

    private fun entryOf(className: ClassName): WorkspaceEntry {
        return entries[className] ?: throw IllegalStateException(
            "Missing entry for class-name: $className"
        )
    }

    /**
     * Walks the hierarchy starting at klass. Classes named by includes go into the result and are
     * pushed only the first time. Classes named by consider are pushed every time they are met but
     * never added to the result. For example, with C extends B and B implements I, interfacesOf(C)
     * pushes B, then adds I, giving {I}.
     */
    private fun collectHierarchyClasses(
        klass: SkeletonClass,
        includes: (SkeletonClass) -> Set<ClassName>,
        consider: ((SkeletonClass) -> Set<ClassName>)?
    ): Set<SkeletonClass> {
        val result = mutableSetOf<SkeletonClass>()
        val queue = LinkedList(listOf(klass))

        // drains the queue lazily, so classes pushed while iterating are visited too
        val classes = sequence {
            while (true) {
                val item = queue.poll()?.also { yield(it) }
                if (item == null) break
            }
        }

        classes.forEach { selected ->
            includes(selected).forEach { className ->
                val entry = entryOf(className)
                if (result.add(entry.klass)) {
                    // push adds at the head and poll takes from the head, so the most recently
                    // pushed class is visited next.
                    queue.push(entry.klass)
                }
            }

            consider?.let {
                it(selected).forEach { className ->
                    val entry = entryOf(className)
                    queue.push(entry.klass)
                }
            }
        }

        return result
    }

    companion object {

        private val log = KotlinLogging.logger {}

        const val UNKNOWN_NAMESPACE = "<unknown>"

    }

}
