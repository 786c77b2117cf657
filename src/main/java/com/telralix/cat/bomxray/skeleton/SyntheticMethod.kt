/*
 * Method node marked as synthetic: it carries the extra SyntheticMethod label, reports isSynthetic
 * as true and prefixes its printed form with SYNTHETIC.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node

@Node(labels = [SyntheticMethod.LABEL, "Method"])
class SyntheticMethod : SkeletonMethod() {
    companion object {
        const val LABEL = "SyntheticMethod"
    }

    override val isSynthetic: Boolean
        get() = true

    override fun toString(): String {
        return "SYNTHETIC ${super.toString()}"
    }
}
