package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.Qualifiers

/**
 * Turns the access flags of a class into lowercase modifier words.
 */
interface ClassQualifiersFactory {
    /**
     * Only flags listed in the implementation give words; others, e.g. ACC_SUPER, are dropped.
     */
    fun create(access: Int): Qualifiers
}

/**
 * Turns the access flags of a field into lowercase modifier words.
 */
interface FieldQualifiersFactory {
    fun create(access: Int): Qualifiers
}

/**
 * Turns the access flags of a method into lowercase modifier words; the kind of the declaring
 * class is needed for what interfaces leave implicit.
 */
interface MethodQualifiersFactory {
    /**
     * Interface and annotation methods not abstract, static or private also get default.
     */
    fun create(kind: ClassKind, access: Int): Qualifiers
}
