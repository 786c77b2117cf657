/*
 * Declares the SCOPE graph edge type, a skeleton edge with no fields.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(Scope.LABEL)
class Scope : SkeletonEdge() {
  companion object {
    const val LABEL = "SCOPE"
  }
}
