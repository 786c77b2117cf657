/*
 * Literal that holds a Short constant, passed to the Literal base.
 */
package com.telralix.cat.bomxray.bone.value

class ShortLiteral(value: Short) : Literal<Short>(value)
