/*
 * Models an operator applied to a list of operand values as a graph node labelled "Expression".
 * The constructor fixes the kind to expression, takes the result type from the caller, and derives
 * the arity from how many operands were passed.
 */
package com.telralix.cat.bomxray.bone.expression

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.Objects
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * Represents a *bone* non-leaf [value][BoneValue].
 *
 * @property operator operator
 * @property values   value(s)
 */
@Node(labels = [BoneExpression.LABEL])
open class BoneExpression(
    type: Type,
    val operator: BoneOperator,
    val values: List<BoneValue>
) : BoneValue(BoneValue.Kind.expression, type) {

    enum class Arity {
        NULLARY,
        UNARY,
        BINARY,
        TERNARY,
        NARY;

        companion object {
            /**
             * Maps an operand count to its arity: 2 gives BINARY, while 4 or more falls through to
             * NARY.
             */
            fun of(size: Int) = when (size) {
                0 -> NULLARY
                1 -> UNARY
                2 -> BINARY
                3 -> TERNARY
                else -> NARY
            }
        }
    }
    /**
     * Fixed once at construction from values.size.
     */
    val arity = Arity.of(values.size)

    companion object { internal const val LABEL = "Expression" }

    override fun toString(): String = ToStringBuilder.create(this)
        .add("kind", kind)
        .add("type", type)
        .add("operator", operator)
        .add("values", values.joinToString { Objects.identifyOf(it) })
        .add("arity", arity)
        .build()
}
