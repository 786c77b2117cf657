/*
 * Models a method call whose type is the invoked signature's return type, with a caller-chosen
 * operator and the arguments as values. The receiver is held apart from values, so it never counts
 * toward arity.
 */
package com.telralix.cat.bomxray.bone.expression

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.Objects
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.MethodInvoke

/**
 * Represents method invocation expression.
 *
 * @property invoke   invocation
 * @property receiver receiver
 */
@Node(labels = [BoneExpression.LABEL])
class StandardInvokeExpression(
    operator: BoneOperator,
    val invoke: MethodInvoke,
    val receiver: BoneValue,
    values: List<BoneValue>
) : BoneExpression(invoke.signature.descriptor.returns, operator, values), InvokeExpression {

    /**
     * Adds invoke and the full receiver to the base fields.
     */
    override fun toString(): String = ToStringBuilder.create(this)
        .add("kind", kind)
        .add("type", type)
        .add("operator", operator)
        .add("values", values.joinToString { Objects.identifyOf(it) })
        .add("arity", arity)
        .add("invoke", invoke)
        .add("receiver", receiver)
        .build()
}
