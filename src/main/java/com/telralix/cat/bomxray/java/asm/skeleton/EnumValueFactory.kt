package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassName

/**
 * Creates the value of an enum constant in an annotation; ASM gives it as
 * `[descriptor of the enum, constant name]`.
 */
interface EnumValueFactory {
    /**
     * The array holds exactly these two strings, descriptor first, then name.
     */
    fun create(value: Array<String>): Any
}

/**
 * An enum constant used as an annotation value.
 */
data class EnumValue(val type: ClassName, val name: String) {
    /**
     * Prints the dotted class name, e.g. java.lang.annotation.RetentionPolicy.RUNTIME.
     */
    override fun toString() = "${type.name}.$name"
}
