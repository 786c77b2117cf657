/*
 * Sealed base for statement nodes. Each subclass lists its operand values and states whether
 * control falls through; block and location are mutable and start as null.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

//
// BoneStatement
//

@Node(labels = [BoneStatement.LABEL])
sealed class BoneStatement: SkeletonNode() {
    companion object {
        const val LABEL = "Statement"
    }

    abstract val values: List<BoneValue>
    abstract val fallsThrough: Boolean

    var block: BoneLabel? = null
    var location: BoneLocation? = null
}
