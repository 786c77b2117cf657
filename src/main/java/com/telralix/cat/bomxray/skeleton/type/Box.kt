/*
 * Skeleton graph edge type labelled BOX; it adds nothing to SkeletonEdge.
 */
package com.telralix.cat.bomxray.skeleton.type

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(labels = [Box.LABEL])
class Box : SkeletonEdge() {
    companion object {
        const val LABEL = "BOX"
    }
}
