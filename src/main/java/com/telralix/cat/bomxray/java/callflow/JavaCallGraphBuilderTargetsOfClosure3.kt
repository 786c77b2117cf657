/*
 * Builds, only when invoked, a log header stating how many targets a lookup found.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.skeleton.SkeletonMethod

internal class JavaCallGraphBuilderTargetsOfClosure3(private val result: Set<SkeletonMethod>) : () -> Any? {
    override fun invoke(): Any? = "${result.size} targets:"
}
