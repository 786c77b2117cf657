package com.telralix.cat.bomxray.skeleton

import java.util.Collections

/**
 * Access and modifier words of a class or member, e.g. `public`, `static`, `abstract`; equal when
 * the words are equal, whatever their order.
 */
class Qualifiers private constructor(val flags: Set<String>) {
    /**
     * False when given no words, while hasAll and missingAll then give true.
     */
    fun hasAny(vararg flags: String): Boolean = flags.any { it in this.flags }

    fun hasAll(vararg flags: String): Boolean = flags.all { it in this.flags }

    /**
     * True when none of the given words is present.
     */
    fun missingAll(vararg flags: String): Boolean = flags.none { it in this.flags }

    /**
     * Set equality ignores order, though toString keeps insertion order.
     */
    override fun equals(other: Any?): Boolean = other is Qualifiers && other.flags == flags

    override fun hashCode(): Int = flags.hashCode()

    override fun toString(): String = flags.joinToString(" ")

    companion object {
        private val EMPTY = Qualifiers(emptySet())

        @JvmStatic
        fun empty(): Qualifiers = EMPTY

        @JvmStatic
        fun of(vararg flags: String): Qualifiers = of(flags.asList())

        @JvmStatic
        fun of(flags: Collection<String>): Qualifiers =
            if (flags.isEmpty()) EMPTY else Qualifiers(Collections.unmodifiableSet(LinkedHashSet(flags)))
    }
}
