/*
 * Graph node labelled MethodReturn that pairs a method signature with the type that method
 * returns.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import com.telralix.cat.bomxray.skeleton.type.Type

@Node(labels = [MethodReturn.LABEL])
data class MethodReturn(val signature: MethodSignature, val type: Type) : SkeletonNode() {
    companion object {
        const val LABEL = "MethodReturn"
    }
}
