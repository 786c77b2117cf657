/*
 * Looks up skeleton methods using pluggable BiPredicate filters that receive the requested name
 * and descriptor pair plus each candidate. find returns the first method of one collection passing
 * the filter. closestImplementationOf walks a lineage in iteration order and returns the first
 * class's match, so earlier classes win over later ones.
 */
package com.telralix.cat.bomxray.skeleton

import java.util.function.BiPredicate

import mu.KLogger
import mu.KotlinLogging

@Suppress("NAME_SHADOWING")
object MethodFinder {

    /**
     * Ignores the requested name and descriptor, checking only that the method lacks the abstract
     * qualifier.
     */
    val CONCRETE = BiPredicate<Pair<MethodName, MethodDescriptor>, SkeletonMethod> { _, method ->
        with(method.qualifiers) {
            missingAll("abstract")
        }
    }

    val STATIC = BiPredicate<Pair<MethodName, MethodDescriptor>, SkeletonMethod> { _, method ->
        with(method.qualifiers) {
            hasAll("static")
        }
    }

    /**
     * Destructures the requested pair; both name and descriptor must equal the candidate's.
     */
    val NAME_DESCRIPTOR =
        BiPredicate<Pair<MethodName, MethodDescriptor>, SkeletonMethod> { (name, descriptor), method ->
            name == method.name && descriptor == method.descriptor
        }

    fun find(
        methods: Iterable<SkeletonMethod>,
        nameDescriptor: Pair<MethodName, MethodDescriptor>,
        filter: BiPredicate<Pair<MethodName, MethodDescriptor>, SkeletonMethod>
    ): SkeletonMethod? = methods.find {
        filter.test(nameDescriptor, it)
    }

    fun closestImplementationOf(
        signature: MethodSignature,
        filter: BiPredicate<Pair<MethodName, MethodDescriptor>, SkeletonMethod>,
        lineage: Iterable<SkeletonClass>
    ): SkeletonMethod? {
        // The guard skips iterating the lineage entirely when trace logging is off.
        if (log.isTraceEnabled) {
            log.trace { "Closest implementing ${signature.name}${signature.descriptor}; lineage:" }
            lineage.forEachIndexed { i, klass ->
                log.trace { "  ${"  ".repeat(i)}${klass.name}" }
            }
        }

        val nameDescriptor = Pair(signature.name, signature.descriptor)
        lineage.forEach {
            // A match returns from closestImplementationOf immediately; a miss moves on to the
            // next class.
            return find(
                methods = it.methods,
                nameDescriptor = nameDescriptor,
                filter = filter
            ) ?: return@forEach
        }

        // Reached when the lineage is empty or no class has a passing method.
        return null
    }


    private val log: KLogger = KotlinLogging.logger { }
}
