/*
 * Defines a skeleton graph edge type whose @Edge label is the UNBOX constant.
 */
package com.telralix.cat.bomxray.skeleton.type

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(labels = [Unbox.LABEL])
class Unbox : SkeletonEdge() {
    companion object {
        const val LABEL = "UNBOX"
    }
}
