/*
 * Graph edge type whose RETURNS label constant is passed to the @Edge annotation.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(labels = [Returns.LABEL])
class Returns : SkeletonEdge() {
    companion object {
        const val LABEL = "RETURNS"
    }
}
