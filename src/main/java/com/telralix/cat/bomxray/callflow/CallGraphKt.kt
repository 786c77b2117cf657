/*
 * Creates a new, empty, mutable call graph keyed by method signature and backed by a directed
 * Guava graph.
 */
@file:JvmName("CallGraphKt")

package com.telralix.cat.bomxray.callflow

import com.google.common.graph.EndpointPair
import com.google.common.graph.GraphBuilder
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.guava.MutableBasicGraph
import com.telralix.cat.bomxray.skeleton.MethodSignature

fun prototype(): MutableGraph<MethodSignature, EndpointPair<MethodSignature>> {
    // Self-loops are allowed so that a method calling itself can have an edge to itself. Guava
    // graphs reject self-loops unless this is set.
    val graph = GraphBuilder
        .directed()
        .allowsSelfLoops(true)
        .build<MethodSignature>()

    return MutableBasicGraph(graph)
}
