/*
 * Graph node for one exception handler, stored under the "ExceptionHandler" label through @Node,
 * holding the handled Type, its BoneLabel, its BoneScope and a flag for whether it is a finally
 * handler.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * Models a `try` / `catch` block.
 */
@Node(labels = [BoneExceptionHandler.LABEL])
data class BoneExceptionHandler(
    val type: Type,
    val label: BoneLabel,
    val scope: BoneScope,
    val finally: Boolean
) : SkeletonNode() {
    companion object {
        const val LABEL = "ExceptionHandler"
    }
}
