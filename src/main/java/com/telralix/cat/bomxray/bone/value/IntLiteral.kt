/*
 * Literal that holds an Int constant, passed to the Literal base.
 */
package com.telralix.cat.bomxray.bone.value

class IntLiteral(value: Int) : Literal<Int>(value)
