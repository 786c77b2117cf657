@file:JvmName("JavaMethodTypeKt")

package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.MethodDescriptor

/**
 * Returns the JVM specification descriptor for this method.
 * Example: (Ljava/lang/String;Ljava/lang/Object;)V
 */
val MethodDescriptor.descriptor: String
    get() =
        buildString {
            append("(")
            // Parameter descriptors are concatenated with no separator, as the JVM format
            // requires, e.g. "(ILjava/lang/String;)V".
            append(parameters.joinToString("") { it.java.descriptor })
            append(")")
            append(returns.java.descriptor)
        }
