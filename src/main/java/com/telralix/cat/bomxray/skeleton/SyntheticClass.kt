/*
 * Class node flagged synthetic, labelled Synthetic and Class, whose methods start as an empty
 * ordered set and grow through addMethod.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node

@Node(labels = [SyntheticClass.LABEL, "Class"])
class SyntheticClass : SkeletonClass() {
    companion object {
        /**
         * The label string is Synthetic, not the class name.
         */
        const val LABEL = "Synthetic"
    }

    override val isSynthetic: Boolean
        get() = true

    /**
     * Only methods is reset here, unlike PhantomClass, which empties every collection.
     */
    init {
        methods = linkedSetOf()
    }

    // methods holds the mutable set assigned in init
    fun addMethod(method: SyntheticMethod) {
        (methods as MutableSet<SkeletonMethod?>).add(method)
    }

    override fun toString(): String {
        return "SYNTHETIC ${super.toString()}"
    }
}
