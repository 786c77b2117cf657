/*
 * One shared label at index 0, tagged like the sentinels and printed by name; because equality
 * uses the index, it equals any label created with index 0.
 */
package com.telralix.cat.bomxray.bone.label

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.tag

//
// SpecialLabel
//

@Node(labels = [BoneLabel.LABEL])
class SpecialLabel private constructor(index: Int, name: String): BoneLabel(index, name) {
    companion object {
        val FIRST_LABEL = SpecialLabel(0, "%first").also {
            it.tag(ControlTags.PREFIX)
        }
    }

    override fun toString(): String = name
}
