/*
 * Models a Java method type whose name is computed from parameter and return type names at
 * construction; the descriptor is taken as given, not derived from them.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.MethodType
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.skeleton.type.TypeSupport

/**
 * Java-specific [MethodType] implementation.
 */
class JavaMethodType(
    override val descriptor: String,
    override val parameters: List<Type> = listOf(),
    override val returns: Type
) : TypeSupport(nameOf(parameters, returns)), JavaType, MethodType {

    companion object {
        /**
         * Transform the given values into a dynamic name.
         */
        internal fun nameOf(parameters: List<Type>, returns: Type): String =
            buildString {
                // For parameters int and long returning double the name is (int,long):double; with
                // no parameters it is ():double.
                append("(")
                append(parameters.joinToString(",") { it.name })
                append(")")
                append(":")
                append(returns.name)
            }
    }
}
