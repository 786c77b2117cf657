/*
 * Data-class node pairing a source line with its starting label. Equality compares the line and
 * the label's index, not its name.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

//
// BoneLocation
//

@Node(labels = [BoneLocation.LABEL])
data class BoneLocation(
    val line: Int,
    val start: BoneLabel,
): SkeletonNode() {
    companion object {
        const val LABEL = "Location"
    }
}
