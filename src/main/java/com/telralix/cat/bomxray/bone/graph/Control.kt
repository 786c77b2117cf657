/*
 * Edge type stored under the label "CONTROL" that also implements ControlFlowEdge.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(labels = [Control.LABEL])
class Control : SkeletonEdge(), ControlFlowEdge {
    companion object {
        const val LABEL = "CONTROL"
    }
}
