/*
 * Produces, when invoked, the message reporting that one invocation resolved to no target methods.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.skeleton.MethodInvoke

internal class JavaCallGraphBuilderBuildInspectMethodClosure1x1x2x2(val invocation: MethodInvoke) : () -> String {
    override fun invoke(): String {
        return "No targets found for invoke: $invocation"
    }
}
