package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.skeleton.ClassVersion

/**
 * Decodes the version of a class file as ASM gives it (minor << 16 | major).
 */
interface ClassVersionFactory {
    /**
     * Example: 0x0003002D is minor 3, major 45, giving version 45.3.
     */
    fun create(version: Int): ClassVersion
}
