/*
 * Literal that holds a String constant, passed to the Literal base.
 */
package com.telralix.cat.bomxray.bone.value

class StringLiteral(value: String) : Literal<String>(value)
