/*
 * Records each field signature into the set and returns false when that signature was already
 * present.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.FieldSignature

internal class ClassFactoryImplCollectReferencesAddFieldClosure(
    private val accessedFields: MutableSet<FieldSignature>,
) : (FieldSignature) -> Boolean {

    override fun invoke(signature: FieldSignature): Boolean = accessedFields.add(signature)
}
