/*
 * A skeleton container of phantom classes with the fixed id "phantom", labelled PhantomContainer
 * and Container for the graph.
 */
package com.telralix.cat.bomxray.workspace.container

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.PhantomClass

@Node(labels = ["PhantomContainer", "Container"])
class PhantomContainer(classes: List<PhantomClass>): SkeletonContainer(ID, null, classes) {
    companion object {
        const val LABEL = "PhantomContainer"
        const val ID = "phantom"
    }
}
