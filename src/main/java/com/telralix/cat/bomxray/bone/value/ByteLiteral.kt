/*
 * Literal that holds a Byte constant, passed to the Literal base.
 */
package com.telralix.cat.bomxray.bone.value

class ByteLiteral(value: Byte) : Literal<Byte>(value)
