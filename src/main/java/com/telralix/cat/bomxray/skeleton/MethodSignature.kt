/*
 * Graph node naming a method by owner class, name, descriptor and qualifiers. From the descriptor
 * it derives one parameter node per parameter type and one return node, each pointing back to this
 * signature.
 */
package com.telralix.cat.bomxray.skeleton

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

@Node(labels = [MethodSignature.LABEL])
data class MethodSignature(
    val owner: ClassName,
    val name: MethodName,
    val descriptor: MethodDescriptor,
    val qualifiers: Qualifiers) : SkeletonNode()
{
    companion object {
        const val LABEL = "MethodSignature"
    }

    /**
     * Built once at construction; mapIndexed gives each parameter its zero-based position, so
     * (int, String) yields positions 0 and 1.
     */
    @JsonIgnore
    val parameters = descriptor.parameters.mapIndexed { i, type -> MethodParameter(this, type, i) }

    /**
     * Excluded from JSON like parameters; it is derived from the descriptor and holds this
     * signature.
     */
    @JsonIgnore
    val returns = MethodReturn(this, descriptor.returns)
}
