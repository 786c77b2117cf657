/*
 * Identifies a field by owning class, name, type descriptor and qualifiers, stored as a graph
 * node.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

@Node(labels = [FieldSignature.LABEL])
data class FieldSignature(
    val owner: ClassName,
    val name: FieldName,
    val descriptor: FieldDescriptor,
    val qualifiers: Qualifiers
) : SkeletonNode() {
    companion object {
        /**
         * Must be const because the class's Node annotation references it as its label.
         */
        const val LABEL = "FieldSignature"
    }
}
