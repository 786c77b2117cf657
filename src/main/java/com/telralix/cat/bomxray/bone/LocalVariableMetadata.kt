/*
 * Graph node labelled LocalVariableMetadata that records a local variable's name, type, scope and
 * slot index, as printed in variable listings.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import com.telralix.cat.bomxray.skeleton.type.Type

@Node(labels = [LocalVariableMetadata.LABEL])
data class LocalVariableMetadata(
    val name: String,
    val type: Type,
    val scope: BoneScope,
    val index: Int
) : SkeletonNode() {
    companion object {
        const val LABEL = "LocalVariableMetadata"
    }
}
