/*
 * Holds a finished call-flow result: the algorithm used, its entry-point methods, and the call
 * graph over method signatures.
 */
package com.telralix.cat.bomxray.callflow

import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import mu.KotlinLogging

class Callflow(
    val algorithm: CallflowAlgorithm,
    val entryPoints: Set<SkeletonMethod>,
    val graph: Graph<MethodSignature, EndpointPair<MethodSignature>>,
) {
    /**
     * Taken from the graph once, when the object is constructed.
     */
    val methods: Sequence<MethodSignature> = graph.nodes()

    /**
     * Construction has a side effect: each entry-point method is tagged ENTRY_POINT.
     */
    init {
        entryPoints.forEach {
            it.tag(CallGraphTags.ENTRY_POINT)
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
