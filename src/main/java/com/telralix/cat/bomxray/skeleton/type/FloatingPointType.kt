/*
 * Primitive floating-point type that tells single from double precision through its Precision
 * value.
 */
package com.telralix.cat.bomxray.skeleton.type

interface FloatingPointType : PrimitiveType {
    val precision: Precision

    enum class Precision {
        SINGLE,
        DOUBLE
    }
}
