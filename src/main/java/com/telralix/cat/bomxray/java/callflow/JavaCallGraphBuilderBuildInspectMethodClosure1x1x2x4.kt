/*
 * Supplies the closing message for one inspected caller, embedding the Stopwatch's elapsed-time
 * text as of the moment the function is called.
 */
package com.telralix.cat.bomxray.java.callflow

import com.google.common.base.Stopwatch
import com.telralix.cat.bomxray.skeleton.SkeletonMethod

internal class JavaCallGraphBuilderBuildInspectMethodClosure1x1x2x4(val caller: SkeletonMethod, val watch: Stopwatch) : () -> String {
    override fun invoke(): String {
        return "Inspected method: $caller; $watch"
    }
}
