/*
 * Builds a variable name from an optional kind prefix, a type prefix and the caller's unique
 * number. THIS is always named this, and temporaries are named the same way as locals of kind
 * TEMP. The type prefix comes from the type's name: array suffixes nest, primitives map through
 * PRIMITIVES, String becomes str, and any other type becomes o plus its capitalised simple name.
 * Instances come only from Builder, which turns the kind prefix on by default.
 */
package com.telralix.cat.bomxray.bone.variable.naming

import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * Names after the type, Hungarian style: `i3` for an int, `str4` for a String, `aI5` for an int
 * array; with [includePrefix] the symbol kind goes in front (`p_i3`, `l_str4`, `t_i7`).
 */
class HungarianVariableNameStrategy private constructor(
    private val includePrefix: Boolean
) : VariableNameStrategy {

    /**
     * THIS returns before the naming rules, so its type and unique number are ignored.
     */
    override fun createLocalName(index: Int, type: Type, kind: BoneSymbol.Kind, unique: Int): String {
        if (kind == BoneSymbol.Kind.THIS) {
            return "this"
        }
        return name(kindPrefix(kind), type, unique)
    }

    override fun createTemporaryName(type: Type, unique: Int) = name(kindPrefix(BoneSymbol.Kind.TEMP), type, unique)

    /**
     * For an int with unique 3, the name is i3 when includePrefix is off. When it is on, a LOCAL
     * becomes l_i3.
     */
    private fun name(kind: String, type: Type, unique: Int) =
        (if (includePrefix) kind + "_" else "") + typePrefix(type.name) + unique

    private fun kindPrefix(kind: BoneSymbol.Kind) = when (kind) {
        BoneSymbol.Kind.THIS -> "this"
        BoneSymbol.Kind.PARAM -> "p"
        BoneSymbol.Kind.LOCAL -> "l"
        BoneSymbol.Kind.TEMP -> "t"
    }

    private fun typePrefix(name: String): String = when {
        // Each trailing [] adds an a and capitalises the rest. For int[][], int[] gives aI, which
        // becomes aAI, so unique 5 yields aAI5.
        name.endsWith("[]") -> "a" + typePrefix(name.removeSuffix("[]")).replaceFirstChar { it.uppercase() }
        else -> PRIMITIVES[name] ?: when (val simple = name.substringAfterLast('.').substringAfterLast('/').substringAfterLast('$')) {
            "String" -> "str"
            "" -> "o"
            else -> "o" + simple.replaceFirstChar { it.uppercase() }
        }
    }

    class Builder {
        /**
         * Defaults to true, so a plain Builder().build() writes kind prefixes.
         */
        var includePrefix: Boolean = true

        fun build() = HungarianVariableNameStrategy(includePrefix)
    }

    private companion object {
        val PRIMITIVES = mapOf(
            "boolean" to "b", "byte" to "by", "char" to "c", "short" to "s",
            "int" to "i", "long" to "l", "float" to "f", "double" to "d"
        )
    }
}
