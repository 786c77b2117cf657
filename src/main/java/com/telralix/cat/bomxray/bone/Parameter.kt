/*
 * Graph edge type whose PARAMETER label constant is passed to the @Edge annotation.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(labels = [Parameter.LABEL])
class Parameter : SkeletonEdge() {
    companion object {
        const val LABEL = "PARAMETER"
    }
}
