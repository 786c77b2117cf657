/*
 * Supplies a message naming one invocation under inspection, formatted only when the function is
 * called.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.skeleton.MethodInvoke

internal class JavaCallGraphBuilderBuildInspectMethodClosure1x1x2x1(val invocation: MethodInvoke) : () -> String {
    override fun invoke(): String {
        return "Inspecting invoke: $invocation"
    }
}
