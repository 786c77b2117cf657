@file:JvmName("BasicGraphKt")

package com.telralix.cat.bomxray.graph.guava

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.SubGraph

/**
 * Return for the given [Graph] the representation in form [BasicGraph].
 */
val <N, E> Graph<N, E>.basic: BasicGraph<N>
    get() = when (this) {
        is BasicGraph<*> -> this as BasicGraph<N>
        is NetworkGraph<*, *> -> BasicGraph((this as NetworkGraph<N, *>).network.asGraph())
        is SubGraph -> BasicGraph(GraphAsGGraph(this))
        else -> throw IllegalStateException("Unsupported graph type: ${this::class.qualifiedName}")
    }
