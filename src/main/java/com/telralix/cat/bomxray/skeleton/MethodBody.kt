package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

/**
 * Analysed body of a method and the signatures it refers to.
 */
interface MethodBody {
    val method: SkeletonNode

    /**
     * Sequences may be lazy and are not promised to allow a second iteration.
     */
    val methodSignatures: Sequence<MethodSignature>

    val methodParameters: Sequence<MethodParameter>

    val methodReturns: Sequence<MethodReturn>

    val fieldSignatures: Sequence<FieldSignature>
}
