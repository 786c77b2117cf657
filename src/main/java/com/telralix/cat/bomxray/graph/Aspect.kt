/*
 * Gives typed access to optional graph capabilities: an aspect is the graph itself cast to the
 * requested type, found by checking the graph's runtime class.
 */
package com.telralix.cat.bomxray.graph

import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf

@Suppress("UNCHECKED_CAST")
fun <T : GraphAspect> Graph<*, *>.aspectOrNull(type: KClass<T>): T? =
  if (this::class.isSubclassOf(type)) {
    this as T
  }
  else {
    null
  }

inline fun <reified T : GraphAspect> Graph<*, *>.aspectOrNull(): T? = aspectOrNull(T::class)

/**
 * Fails with IllegalStateException naming the type when the graph's class is not a subclass of it.
 */
fun <T : GraphAspect> Graph<*, *>.aspect(type: KClass<T>): T = checkNotNull(aspectOrNull(type)) {
  "Unsupported aspect: ${type.qualifiedName}"
}

inline fun <reified T : GraphAspect> Graph<*, *>.aspect(): T = aspect(T::class)
