package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.skeleton.JavaClass
import org.objectweb.asm.tree.ClassNode

/**
 * Builds the skeleton class of a class read by ASM.
 */
interface ClassFactory {
    fun create(classNode: ClassNode): JavaClass
}
