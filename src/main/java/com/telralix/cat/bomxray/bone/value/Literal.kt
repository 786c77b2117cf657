/*
 * Holds a typed value for ConstantValue, comparing and hashing by that value and its runtime
 * class.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.jackson.JacksonSerializable

abstract class Literal<T>(val value: T) : JacksonSerializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Literals of different subclasses are unequal even when they hold equal values.
        if (javaClass != other?.javaClass) return false

        other as Literal<*>

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        // A null value hashes to 0.
        return value?.hashCode() ?: 0
    }

    override fun toString() = value.toString()
}
