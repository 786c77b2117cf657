/*
 * Wraps the raw Signature attribute text in a GenericSignature as it is, with no parsing or
 * checking.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.skeleton.GenericSignature
import org.springframework.stereotype.Component

@Component
class GenericSignatureFactoryImpl : GenericSignatureFactory {
    override fun create(signature: String) = GenericSignature(signature)
}
