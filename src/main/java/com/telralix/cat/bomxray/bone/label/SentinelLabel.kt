/*
 * Entry and exit labels fixed at Int.MIN_VALUE and Int.MAX_VALUE, so they sort before and after
 * every other label; each is one shared instance, tagged with ControlTags.PREFIX and printed by
 * name.
 */
package com.telralix.cat.bomxray.bone.label

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.tag

//
// SentinelLabel
//

@Node(labels = [SentinelLabel.LABEL, BoneLabel.LABEL])
class SentinelLabel private constructor(index: Int, name: String): BoneLabel(index, name) {
    companion object {
        const val LABEL = "Sentinel"

        @JvmField
        val ENTRY_LABEL = SentinelLabel(Int.MIN_VALUE, "%entry").also {
            it.tag(ControlTags.PREFIX)
        }

        @JvmField
        val EXIT_LABEL = SentinelLabel(Int.MAX_VALUE, "%exit").also {
            it.tag(ControlTags.PREFIX)
        }
    }

    override fun toString(): String = name
}
