/*
 * Declares a SkeletonEdge subtype tagged with the ANNOTATES label through the Edge annotation.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(labels = [Annotates.LABEL])
class Annotates: SkeletonEdge() {
    companion object {
        /**
         * Must stay const because the Edge annotation argument above refers to it.
         */
        const val LABEL = "ANNOTATES"
    }
}
