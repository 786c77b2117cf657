/*
 * Builds the log message announcing that a caller method is being inspected, only when invoked.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.skeleton.SkeletonMethod

internal class JavaCallGraphBuilderBuildInspectMethodClosure1x1x1(val caller: SkeletonMethod) : () -> String {
    override fun invoke(): String {
        return "Inspecting method: $caller"
    }
}
