/*
 * Stores per-graph values keyed by class; of() fetches the store from a graph implementing
 * GraphAttributesAware.
 */
package com.telralix.cat.bomxray.graph

import kotlin.reflect.KClass

interface GraphAttributes {
  operator fun <T : Any> get(key: KClass<T>): T

  fun <T : Any> getOrNull(key: KClass<T>): T?

  operator fun <T : Any> set(key: KClass<T>, value: T)

  fun <T : Any> remove(key: KClass<T>)

  companion object {
    // Throws IllegalStateException through aspect() when the graph lacks that aspect.
    fun <N, E> of(graph: Graph<N, E>) : GraphAttributes =
      graph.aspect<GraphAttributesAware>().attributes
  }
}
