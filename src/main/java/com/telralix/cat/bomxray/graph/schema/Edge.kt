package com.telralix.cat.bomxray.graph.schema

/**
 * Schema labels of an edge class, the first being the primary label.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Edge(vararg val labels: String)
