package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MethodSignature

/**
 * Parses a method signature written as `owner.name(descriptor)`, e.g. `java/lang/Object.hashCode()I`.
 */
interface MethodSignatureFactory {
    /**
     * Owner uses slashes, and the descriptor follows the name with no separator.
     */
    fun create(signature: String): MethodSignature
}
