/*
 * Models a field read as a unary expression: the type comes from the field signature's descriptor,
 * the operator is always BoneOperators.FIELD, and the owner is the only operand.
 */
package com.telralix.cat.bomxray.bone.expression

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.common.Objects

/**
 * Represents [.field][BoneOperators.FIELD] operator.
 *
 * @property owner     field owner
 * @property signature field signature
 * @see BoneOperators.FIELD
 */
@Node(labels = [BoneExpression.LABEL])
class FieldExpression(
    val owner: BoneValue,
    val signature: FieldSignature
) : BoneExpression(signature.descriptor.type, BoneOperators.FIELD, listOf(owner)) {

    /**
     * Adds owner and signature to the base fields, so owner shows twice: once by identity in
     * values and once in full.
     */
    override fun toString(): String = ToStringBuilder.create(this)
        .add("kind", kind)
        .add("type", type)
        .add("operator", operator)
        .add("values", values.joinToString { Objects.identifyOf(it) })
        .add("arity", arity)
        .add("owner", owner)
        .add("signature", signature)
        .build()
}
