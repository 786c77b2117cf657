/*
 * Lists a class together with those of its supertypes that pass a set of class predicates. The
 * Builder gathers the predicates, and build refuses to create a collector with none. The shared
 * default collector has no filters, so it returns every supertype. The class given to collect is
 * always added last, after the filtered supertypes.
 */
package com.telralix.cat.bomxray.graph.index

import com.telralix.cat.bomxray.graph.Graph
import java.util.function.Predicate
import kotlin.reflect.KClass
import kotlin.reflect.full.allSuperclasses
import kotlin.reflect.full.isSuperclassOf

class TypeCollector(private val filters: List<Predicate<KClass<*>>>) {

    companion object {
        private val default_ = TypeCollector(emptyList())

        /**
         * Built straight from the constructor, so it skips build's rule that at least one filter
         * is required.
         */
        val default get() = default_
    }

    fun collect(klass: KClass<*>): Sequence<KClass<*>> {
        val init = klass.allSuperclasses.asSequence()

        // The fold chains one lazy filter per predicate, so a supertype must pass every predicate;
        // for example, exclude(Any::class) on ArrayList keeps all of its supertypes except Any.
        val result =  filters.fold(init) { acc, f -> acc.filter { f.test(it) } }

        // Because the class is appended after filtering, it is kept even if a filter would reject
        // it.
        return result.plus(klass)
    }

    class Builder {
        private val filters: MutableList<Predicate<KClass<*>>> = mutableListOf()

        fun filter(filter: Predicate<KClass<*>>): Builder = apply {
            filters.add(filter)
        }

        fun exclude(klass: KClass<*>) = apply {
            filters.add(object : Predicate<KClass<*>> {
                override fun test(it: KClass<*>): Boolean {
                    return it != klass
                }

                override fun toString(): String {
                    return "Exclude: ${klass.qualifiedName}"
                }
            })
        }

        fun subClassesOf(klass: KClass<*>) = apply {
            filters.add(object : Predicate<KClass<*>> {
                override fun test(it: KClass<*>): Boolean {
                    return klass.isSuperclassOf(it)
                }

                override fun toString(): String {
                    return "Sub-classes of: ${klass.qualifiedName}"
                }
            })
        }
        
        /**
         * N and E are reified and inferred from the graph argument's static type.
         */
        inline fun <reified N : Any, reified E : Any> graphTypes(graph: Graph<N, E>) = apply {
            val nodeType = N::class
            val edgeType = E::class

            filter(object: Predicate<KClass<*>> {
                override fun test(it: KClass<*>): Boolean {
                    return nodeType.isSuperclassOf(it) || edgeType.isSuperclassOf(it)
                }

                override fun toString(): String {
                    return "Graph-types; node=${nodeType.qualifiedName}; edge=${edgeType.qualifiedName}"
                }
            })
        }

        fun build(): TypeCollector {
            check(filters.isNotEmpty()) { "At least one filter is required" }
            return TypeCollector(filters.toList())
        }
    }
}
