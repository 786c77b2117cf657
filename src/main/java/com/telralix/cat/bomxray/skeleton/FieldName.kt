/*
 * Wraps a field name string; names are equal by their text and print as that text.
 */
package com.telralix.cat.bomxray.skeleton

data class FieldName(override val name: String) : MemberName {
    override fun toString(): String = name
}
