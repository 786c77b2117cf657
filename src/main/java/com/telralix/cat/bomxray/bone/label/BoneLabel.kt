/*
 * Graph node for a control-flow label that is identified, hashed and ordered only by its integer
 * index. The name plays no part, so labels with equal indices are equal whatever their names.
 */
package com.telralix.cat.bomxray.bone.label

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

//
// BoneLabel
//

@Node(labels = [BoneLabel.LABEL])
open class BoneLabel protected constructor(
    val index: Int,
    val name: String
): SkeletonNode(), Comparable<BoneLabel> {

    companion object {
        const val LABEL = "Label"

        @JvmStatic
        fun create(index: Int, name: String): BoneLabel {
            // Ordinary labels must lie strictly between the entry and exit sentinels
            require(index > SentinelLabel.ENTRY_LABEL.index && index < SentinelLabel.EXIT_LABEL.index) {
                "Index out of range: $index"
            }
            return BoneLabel(index, name)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BoneLabel) return false
        // Subclasses are equal to a plain label with the same index: BoneLabel.create(0, "x")
        // equals SpecialLabel.FIRST_LABEL.
        return index == other.index
    }

    override fun hashCode(): Int {
        return index
    }

    override fun compareTo(other: BoneLabel): Int {
        return index.compareTo(other.index)
    }

    override fun toString(): String {
        return "L$index"
    }
}
