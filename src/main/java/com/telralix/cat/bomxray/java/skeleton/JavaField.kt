/*
 * Field node labelled both JavaField and Field, with a generic signature that stays null until
 * set.
 */
package com.telralix.cat.bomxray.java.skeleton

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.SkeletonField

@Node(labels = [JavaField.LABEL, "Field"])
class JavaField : SkeletonField() {
    companion object {
        const val LABEL = "JavaField"
    }

    var genericSignature: GenericSignature? = null
}
