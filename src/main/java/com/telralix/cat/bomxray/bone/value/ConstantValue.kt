/*
 * Wraps a Literal together with its Type as a constant operand.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.Type
import java.util.Objects

@Node(labels = [BoneValue.LABEL])
class ConstantValue(
    type: Type,
    val literal: Literal<*>) : BoneValue(Kind.constant, type)
{
    /**
     * Compares by content rather than identity: for example, two separate ConstantValue objects
     * built from equal types and literals of the same Literal subclass are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A non-ConstantValue, including another BoneValue subclass, is never equal.
        if (javaClass != other?.javaClass) return false
        other as ConstantValue
        return Objects.equals(type, other.type)
            && Objects.equals(literal, other.literal)
    }

    override fun hashCode(): Int {
        // Hashes the same two fields equals compares, so equal constants give equal hash codes.
        return Objects.hash(type, literal)
    }

    override fun toString() =
        ToStringBuilder.create(this)
            .add("kind", kind)
            .add("type", type)
            .add("literal", literal)
            .build()
}
