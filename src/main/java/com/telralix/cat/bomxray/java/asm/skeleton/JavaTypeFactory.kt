package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.ClassName
import org.objectweb.asm.Type
import org.objectweb.asm.tree.LdcInsnNode

/**
 * Creates [JavaType]s from ASM types, class names and the constant of an LDC instruction.
 */
interface JavaTypeFactory {
    /**
     * Used for field types, method argument types and return types, including V.
     */
    fun create(source: Type): JavaType

    fun create(source: ClassName): JavaType

    /**
     * Type of the value the instruction pushes.
     */
    fun create(instruction: LdcInsnNode): JavaType
}
