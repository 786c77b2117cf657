/*
 * Builds, on each call, a message listing the given set of Java types in its string form.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.java.type.JavaType

internal class InstructionBoneValueResolverResolveIntLikeTypeOfClosure(
    private val types: Set<JavaType>
) : () -> Any? {
    override fun invoke(): Any? {
        return "Related types: $types"
    }
}
