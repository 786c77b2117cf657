/*
 * Describes a symbol stored as a graph node labelled Symbol. As a data class, equality compares
 * only kind, name and type, not any SkeletonNode state.
 */
package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import com.telralix.cat.bomxray.skeleton.type.Type

@Node(labels=["Symbol"])
data class BoneSymbol(
        val kind: Kind,
        val name: String,
        val type: Type
): SkeletonNode() {
    enum class Kind {
        THIS,
        PARAM,
        LOCAL,
        TEMP,
    }

    companion object {
        const val LABEL="Symbol"
    }
}
