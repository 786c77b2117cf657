/*
 * Records one method invocation with its source position, which may be null, as a graph node.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

@Node(labels = [MethodCallSite.LABEL])
data class MethodCallSite(
    val invoke: MethodInvoke,
    val sourcePosition: SourcePosition?
) : SkeletonNode() {
    companion object {
        const val LABEL = "MethodCallSite"
    }
}
