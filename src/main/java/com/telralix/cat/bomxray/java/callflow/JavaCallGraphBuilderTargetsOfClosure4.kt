/*
 * Builds, only when invoked, an indented log line naming one found target method.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.skeleton.SkeletonMethod

internal class JavaCallGraphBuilderTargetsOfClosure4(private val method: SkeletonMethod) : () -> Any? {
    override fun invoke(): Any? = "  $method"
}
