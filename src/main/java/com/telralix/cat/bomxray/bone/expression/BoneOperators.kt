package com.telralix.cat.bomxray.bone.expression

import kotlin.reflect.full.memberProperties
import java.util.function.Function

/** Standard *bone* operators. */
@Suppress("MemberVisibilityCanBePrivate")
object BoneOperators {
    /** Binarny `+` operator. */
    val ADDITION = BoneOperator("add", "+")
    /** Binarny `-` operator. */
    val SUBTRACTION = BoneOperator("sub", "-")
    /** Binarny `*` operator. */
    val MULTIPLY = BoneOperator("mul", "*")
    /** Binarny `/` operator. */
    val DIVISION = BoneOperator("div", "/")
    /** Binarny `%` operator. */
    val REMAINDER = BoneOperator("rem", "%")

    /** Unarny `+` operator. */
    val UNARY_PLUS = BoneOperator("plus", "+")
    /** Unarny `-` operator. */
    val UNARY_MINUS = BoneOperator("minus", "-")
    /** Unarny `!` operator. */
    val LOGICAL_COMPLEMENT = BoneOperator("not", "!")

    /** Unarny `++` operator. */
    val INCREMENT = BoneOperator("inc", "++")
    /** Unarny `--` operator. */
    val DECREMENT = BoneOperator("dec", "--")
    /** Binarny `==` operator. */
    val EQUAL_TO = BoneOperator("eq", "==")
    /** Binarny `!=` operator. */
    val NOT_EQUAL_TO = BoneOperator("ne", "!=")
    /** Binarny `>` operator. */
    val GREATER_THAN = BoneOperator("gt", ">")
    /** Binarny `>=` operator. */
    val GREATER_THAN_OR_EQUALS = BoneOperator("gte", ">=")
    /** Binarny `<` operator. */
    val LESS_THAN = BoneOperator("lt", "<")
    /** Binarny `<=` operator. */
    val LESS_THAN_OR_EQUALS  = BoneOperator("lte", "<=")
    /** Binarny `&&` operator. */
    val CONDITIONAL_AND  = BoneOperator("and", "&&")
    /** Binarny `||` operator. */
    val CONDITIONAL_OR  = BoneOperator("or", "||")

    /** `~` operator. */
    val BITWISE_COMPLEMENT = BoneOperator("bcomp", "~")
    /** Binarny `<<` operator. */
    val SIGNED_LEFT_SHIFT = BoneOperator("shl", "<<")
    /** Binarny `>>` operator. */
    val SIGNED_RIGHT_SHIFT = BoneOperator("shr", ">>")
    /** Binarny `>>>` operator. */
    val UNSIGNED_RIGHT_SHIFT = BoneOperator("ushr", ">>>")
    /** Binarny `&` operator. */
    val BITWISE_AND = BoneOperator("band", "&")
    /** Binarny `^` operator. */
    val BITWISE_EXCLUSIVE_OR = BoneOperator("bxor", "^")
    /** Binarny `|` operator. */
    val BITWISE_INCLUSIVE_OR = BoneOperator("bor", "|")

    /** New instance creation operator. */
    val NEW = BoneOperator("new", "new")
    /** Instance of operator. */
    val INSTANCE_OF = BoneOperator("instance-of", "instanceof")
    /** Type cast operator. */
    val CAST = BoneOperator("cast", "cast")
    /** Field access operator. */
    val FIELD = BoneOperator("field", ".field")

    /** New array creation operator. */
    val NEW_ARRAY = BoneOperator("new-array", "new[]")
    /** New multi-array creation operator. */
    val NEW_MULTIARRAY = BoneOperator("new-multiarray", "new[..]")

    /** Array length operator .*/
    val ARRAY_LENGTH = BoneOperator("array-length", ".length")
    /** Load array element operator. */
    val ARRAY_LOAD = BoneOperator("array-load", "[index]")

    /** Compare expression. */
    val COMPARE = BoneOperator("compare", "<=>")
    /** Compare expression of less. */
    val COMPARE_L = BoneOperator("compare-l", "cmpl")
    /** Compare expression of greater */
    val COMPARE_G = BoneOperator("compare-g", "cmpg")

    /** Special invocation. */
    val INVOKE_SPECIAL = BoneOperator("invoke-special", "invokespecial")
    /** Static invocation. */
    val INVOKE_STATIC = BoneOperator("invoke-static", "invokestatic")
    /** Interface invocation. */
    val INVOKE_INTERFACE = BoneOperator("invoke-interface", "invokeinterface")
    /** Virtual invocation. */
    val INVOKE_VIRTUAL = BoneOperator("invoke-virtual", "invokevirtual")
    /** Dynamic invocation. */
    val INVOKE_DYNAMIC = BoneOperator("invoke-dynamic", "invokedynamic")

    /**
     * Converts all operators to set.
     *
     * @return set
     */
    fun asSet(): Set<BoneOperator> = BoneOperators::class.memberProperties.mapTo(mutableSetOf()) { it(this) as BoneOperator }

    /**
     * Converts all operators to function.
     *
     * @return function
     */
    fun asFactory(): Function<String, BoneOperator?> = asSet().associateBy(BoneOperator::name).let { map -> Function { map[it] } }
}
