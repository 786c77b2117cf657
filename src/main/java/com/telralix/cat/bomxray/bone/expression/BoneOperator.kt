package com.telralix.cat.bomxray.bone.expression

/**
 * An operator of a *bone* [expression][BoneExpression].
 *
 * @property name  stable identifier (JSON, tags)
 * @property token source symbol used in text output
 */
data class BoneOperator(
    val name: String,
    val token: String
) {
    /**
     * Prints the stable name, not the token; use token when writing source text.
     */
    override fun toString() = name
}
