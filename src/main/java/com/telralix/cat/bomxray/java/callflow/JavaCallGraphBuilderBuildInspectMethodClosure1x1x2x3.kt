/*
 * Formats, when invoked, a message counting the target methods resolved for one invocation.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.SkeletonMethod

internal class JavaCallGraphBuilderBuildInspectMethodClosure1x1x2x3(val targets: Set<SkeletonMethod>, val invocation: MethodInvoke) : () -> String {
    override fun invoke(): String {
        // The count is read when the function is called, so a set of three targets yields "Found 3
        // targets".
        return "Found ${targets.size} targets for invoke: $invocation"
    }
}
