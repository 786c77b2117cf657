/*
 * Builds a "Field: " label for the captured field, but only when invoked.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.skeleton.JavaField

internal class ClassFactoryImplCreateClosure2(private val field: JavaField) : () -> Any? {

    override fun invoke(): Any? = "Field: $field"
}
