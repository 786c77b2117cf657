package com.telralix.cat.bomxray.graph.schema.constraint

import java.util.function.Predicate

/**
 * Allows an edge only from a node matching [nodeU] to a node matching [nodeV].
 */
class EndpointEdgeConstraint<N : Any, E : Any>(
    val nodeU: Predicate<N>,
    val nodeV: Predicate<N>,
) {
    /**
     * The edge itself is never examined. Only the two endpoints decide, and their order matters.
     */
    fun test(nodeU: N, nodeV: N, edge: E): Boolean = this.nodeU.test(nodeU) && this.nodeV.test(nodeV)

    override fun toString(): String = "($nodeU)->($nodeV)"
}
