/*
 * Defers building a debug message: invoking it formats the variable and its metadata, which prints
 * as "null" when absent.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.variable.BoneVariable

internal class BonesBuilderContextAddVariableClosure2(
    private val variable: BoneVariable,
    private val metadata: LocalVariableMetadata?
) : () -> Any? {
    override fun invoke() = "Add variable: $variable, metadata=$metadata"
}
