package com.telralix.cat.bomxray.skeleton.type

/**
 * Example: bits is 32 for int and 64 for long.
 */
interface PrimitiveType : Type {
    /**
     * Width of the value in bits.
     */
    val bits: Int
}
