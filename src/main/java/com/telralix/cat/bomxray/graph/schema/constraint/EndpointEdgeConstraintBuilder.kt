/*
 * Builds an endpoint constraint from two node predicates, one for each end (U and V) of an edge.
 * Both default to a shared predicate that accepts any node. The helper methods create predicates,
 * both() assigns one predicate to both ends, and build() wraps the current pair.
 */
package com.telralix.cat.bomxray.graph.schema.constraint

import java.util.function.Predicate

import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf

class EndpointEdgeConstraintBuilder<N : Any, E : Any> {

    // must be initialized before nodeU/nodeV, which default to it
    private val ANY_NODE = object : Predicate<N> {
        override fun test(node: N): Boolean = true

        override fun toString(): String = "Any node"
    }

    var nodeU: Predicate<N> = ANY_NODE

    var nodeV: Predicate<N> = ANY_NODE

    fun any(): Predicate<N> = ANY_NODE

    fun isa(klass: KClass<out N>): Predicate<N> {
        return object : Predicate<N> {
            override fun test(node: N): Boolean {
                // Checks the node's runtime class, so subclasses match: a node of class B
                // extending A passes isa(A).
                return node::class.isSubclassOf(klass)
            }

            override fun toString(): String {
                return "Is an instance-of ${klass.java.simpleName}"
            }
        }
    }

    /**
     * Passes if any listed class matches, checking them in order. With no classes given, every
     * node fails.
     */
    fun isa(vararg classes: KClass<out N>): Predicate<N> {
        return object : Predicate<N> {
            override fun test(node: N): Boolean {
                for (klass in classes) {
                    if (node::class.isSubclassOf(klass)) {
                        return true
                    }
                }
                return false
            }

            override fun toString(): String {
                // Joins the simple names, for example "Is an instance-of A or B".
                return "Is an instance-of ${classes.joinToString(" or ") { it.java.simpleName }}"
            }
        }
    }

    /**
     * Later assignments to nodeU or nodeV still override this.
     */
    fun both(predicate: Predicate<N>) {
        nodeU = predicate
        nodeV = predicate
    }

    fun build(): EndpointEdgeConstraint<N, E> {
        return EndpointEdgeConstraint(
            nodeU,
            nodeV,
        )
    }
}
