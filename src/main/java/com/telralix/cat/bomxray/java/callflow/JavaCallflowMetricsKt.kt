/*
 * Adds a metrics property to Callflow that looks up the JavaCallflowMetrics stored in the
 * attributes of the callflow's graph.
 */
@file:JvmName("JavaCallflowMetricsKt")

package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.callflow.Callflow
import com.telralix.cat.bomxray.graph.GraphAttributes

val Callflow.metrics: JavaCallflowMetrics
    get() = GraphAttributes.of(graph)[JavaCallflowMetrics::class]
