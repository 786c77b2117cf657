/*
 * A method reference held as a value, which toSignature turns into a MethodSignature with the same
 * owner, name, descriptor and qualifiers.
 */
package com.telralix.cat.bomxray.skeleton

data class MethodHandle(
    override val qualifiers: Qualifiers,
    override val owner: ClassName,
    override val name: MethodName,
    override val descriptor: MethodDescriptor
) : MemberHandle<MethodName, MethodDescriptor> {
    /**
     * Qualifiers go last here, though they come first in the handle's constructor.
     */
    fun toSignature(): MethodSignature = MethodSignature(owner, name, descriptor, qualifiers)
}
