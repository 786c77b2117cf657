/*
 * Literal that holds a Char constant, passed to the Literal base.
 */
package com.telralix.cat.bomxray.bone.value

class CharLiteral(value: Char) : Literal<Char>(value)
