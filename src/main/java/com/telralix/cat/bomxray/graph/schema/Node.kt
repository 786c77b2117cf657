package com.telralix.cat.bomxray.graph.schema

/**
 * Schema labels of a node class, the first being the primary label.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Node(vararg val labels: String)
