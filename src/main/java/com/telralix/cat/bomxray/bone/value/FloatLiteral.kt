/*
 * Literal that holds a Float constant, passed to the Literal base.
 */
package com.telralix.cat.bomxray.bone.value

class FloatLiteral(value: Float) : Literal<Float>(value)
