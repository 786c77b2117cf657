package com.telralix.cat.bomxray.common.metrics

import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import kotlin.reflect.KClass

/**
 * Metric names built from a class and name parts.
 */
object MetricHelper {
  /**
   * `fully.qualified.Type.name1.name2`, as {@link MetricRegistry#name} builds it.
   */
  fun name(type: KClass<*>, vararg names: String): String = MetricRegistry.name(type.java, *names)
}

/**
 * Timer named after [type] and [names].
 */
fun MetricRegistry.timer(type: KClass<*>, vararg names: String): Timer = timer(MetricHelper.name(type, *names))
