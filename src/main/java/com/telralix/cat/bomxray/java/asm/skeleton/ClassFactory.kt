package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.skeleton.JavaClass
import org.objectweb.asm.tree.ClassNode

/**
 * Creates the skeleton of a class read by ASM.
 */
interface ClassFactory {
    /**
     * Gives a JavaClass, not a plain SkeletonClass, for each class node.
     */
    fun create(classNode: ClassNode): JavaClass
}
