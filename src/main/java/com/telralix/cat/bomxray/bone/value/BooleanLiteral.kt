/*
 * Literal that holds a Boolean constant, passed to the Literal base.
 */
package com.telralix.cat.bomxray.bone.value

class BooleanLiteral(value: Boolean) : Literal<Boolean>(value)
