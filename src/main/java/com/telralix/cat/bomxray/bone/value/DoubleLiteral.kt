/*
 * Literal that holds a Double constant, passed to the Literal base.
 */
package com.telralix.cat.bomxray.bone.value

class DoubleLiteral(value: Double) : Literal<Double>(value)
