/*
 * Builds, only when invoked, the log text naming a signature whose compatible targets are sought.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.skeleton.MethodSignature

internal class JavaCallGraphBuilderCompatibleTargetsOfClosure(private val signature: MethodSignature) : () -> Any? {
    override fun invoke(): Any? = "Compatible targets of: $signature"
}
