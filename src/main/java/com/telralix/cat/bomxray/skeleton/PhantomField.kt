/*
 * Field node flagged phantom, labelled PhantomField and Field, whose string form is the parent's
 * prefixed with PHANTOM.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node

@Node(labels = [PhantomField.LABEL, "Field"])
class PhantomField : SkeletonField() {
    override val isPhantom: Boolean
        get() = true

    companion object {
        const val LABEL = "PhantomField"
    }

    override fun toString(): String {
        return "PHANTOM ${super.toString()}"
    }
}
