/*
 * Skeleton graph edge type labelled EXTENDS; the annotation ties the label to this class.
 */
package com.telralix.cat.bomxray.skeleton.type

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(labels = [Extends.LABEL])
class Extends : SkeletonEdge() {
    companion object {
        const val LABEL = "EXTENDS"
    }
}
