/*
 * Kotlin extensions that name Counter metrics after a class, given as a KClass or a reified type,
 * and that increment a counter by an Int.
 */
package com.telralix.cat.bomxray.common.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.MetricRegistry
import kotlin.reflect.KClass

/**
 * Counter named after [type] and [names], e.g. `com.example.Graph.nodes`.
 */
fun MetricRegistry.counter(type: KClass<*>, vararg names: String): Counter =
    counter(MetricHelper.name(type, *names))

inline fun <reified T : Any> MetricRegistry.counter(vararg names: String): Counter = counter(T::class, *names)

/**
 * Widens the Int to Long, so callers can pass Int counts without converting them.
 */
fun Counter.inc(n: Int) = inc(n.toLong())
