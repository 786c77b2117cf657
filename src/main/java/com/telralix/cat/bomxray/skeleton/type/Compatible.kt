/*
 * Skeleton graph edge type labelled COMPATIBLE; it adds nothing to SkeletonEdge beyond the label.
 */
package com.telralix.cat.bomxray.skeleton.type

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(labels = [Compatible.LABEL])
class Compatible : SkeletonEdge() {
    companion object {
        const val LABEL = "COMPATIBLE"
    }
}
