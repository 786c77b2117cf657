/*
 * Declares the THROWS skeleton edge, which as a ControlFlowEdge can receive loop backedge and
 * reentry tags.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.Edge
import com.telralix.cat.bomxray.skeleton.graph.SkeletonEdge

@Edge(Throws.LABEL)
class Throws : SkeletonEdge(), ControlFlowEdge {
  companion object {
    const val LABEL = "THROWS"
  }
}
