/*
 * Declares the skeleton edge type labelled INSTANCE_OF, exposing the same label string as a
 * constant.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(labels = ["INSTANCE_OF"])
class InstanceOf : SkeletonEdge() {
    companion object {
        const val LABEL = "INSTANCE_OF"
    }
}
