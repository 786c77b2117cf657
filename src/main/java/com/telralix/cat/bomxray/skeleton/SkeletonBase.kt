package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

/**
 * Common base of classes, fields and methods; identity equality.
 */
abstract class SkeletonBase : SkeletonNode() {
    /**
     * Never null: starts as the shared empty Qualifiers.
     */
    var qualifiers: Qualifiers = Qualifiers.empty()

    var annotations: Set<SkeletonAnnotation> = emptySet()

    open val isPhantom: Boolean
        get() = false

    /**
     * SyntheticMethod overrides this to true.
     */
    open val isSynthetic: Boolean
        get() = false
}
