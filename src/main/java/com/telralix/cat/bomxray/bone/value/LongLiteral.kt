/*
 * Literal that holds a Long constant, passed to the Literal base.
 */
package com.telralix.cat.bomxray.bone.value

class LongLiteral(value: Long) : Literal<Long>(value)
