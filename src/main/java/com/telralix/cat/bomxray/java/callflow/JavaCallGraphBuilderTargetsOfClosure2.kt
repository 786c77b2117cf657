/*
 * Builds, only when invoked, the log text reporting an invoke whose kind is unsupported.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.skeleton.MethodInvoke

internal class JavaCallGraphBuilderTargetsOfClosure2(private val invoke: MethodInvoke) : () -> Any? {
    override fun invoke(): Any? = "Unsupported invoke kind: $invoke"
}
