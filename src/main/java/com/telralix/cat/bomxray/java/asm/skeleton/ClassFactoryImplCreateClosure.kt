/*
 * Builds a "Class: " label for the captured class, but only when invoked.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.skeleton.JavaClass

internal class ClassFactoryImplCreateClosure(private val klass: JavaClass) : () -> Any? {

    override fun invoke(): Any? = "Class: $klass"
}
