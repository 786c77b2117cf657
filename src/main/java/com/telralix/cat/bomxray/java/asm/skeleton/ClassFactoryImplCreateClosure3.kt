/*
 * Builds a "Method: " label for the captured method, but only when invoked.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.skeleton.JavaMethod

internal class ClassFactoryImplCreateClosure3(private val method: JavaMethod) : () -> Any? {

    override fun invoke(): Any? = "Method: $method"
}
