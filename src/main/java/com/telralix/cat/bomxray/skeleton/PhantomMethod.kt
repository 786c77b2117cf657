/*
 * Method node flagged phantom, labelled PhantomMethod and Method, whose string form is the
 * parent's prefixed with PHANTOM.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node

@Node(labels = [PhantomMethod.LABEL, "Method"])
class PhantomMethod : SkeletonMethod() {
    companion object {
        const val LABEL = "PhantomMethod"
    }

    override val isPhantom: Boolean
        get() = true

    override fun toString(): String {
        return "PHANTOM ${super.toString()}"
    }
}
