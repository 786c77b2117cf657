package com.telralix.cat.bomxray.graph.transform

import com.telralix.cat.bomxray.graph.Graph
import java.util.function.Function

/**
 * Applies [transform] to this graph, e.g. `graph.transform(EntityFilterGraphTransform(predicate))`.
 */
fun <N, E> Graph<N, E>.transform(transform: Function<Graph<N, E>, Graph<N, E>>): Graph<N, E> = transform.apply(this)
