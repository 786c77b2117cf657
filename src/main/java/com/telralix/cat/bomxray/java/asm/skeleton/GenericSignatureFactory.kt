package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.skeleton.GenericSignature

/**
 * Creates the generic signature of a class, field or method from its Signature attribute.
 */
interface GenericSignatureFactory {
    /**
     * Input is the Signature attribute text, not the erased descriptor.
     */
    fun create(signature: String): GenericSignature
}
