/*
 * Describes a method by its ordered parameter types and return type; parameters default to none.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.type.Type

data class MethodDescriptor(
    val parameters: List<Type> = listOf(),
    val returns: Type
) : MemberDescriptor
