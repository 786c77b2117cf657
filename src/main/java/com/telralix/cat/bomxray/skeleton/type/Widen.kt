/*
 * Defines a skeleton graph edge type whose @Edge label is the WIDEN constant.
 */
package com.telralix.cat.bomxray.skeleton.type

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(labels = [Widen.LABEL])
class Widen : SkeletonEdge() {
    companion object {
        const val LABEL = "WIDEN"
    }
}
