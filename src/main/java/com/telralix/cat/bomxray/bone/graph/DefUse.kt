/*
 * Edge type stored under the label "DEFUSE", adding nothing else to SkeletonEdge.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(labels = [DefUse.LABEL])
class DefUse : SkeletonEdge() {
    companion object {
        const val LABEL = "DEFUSE"
    }
}
