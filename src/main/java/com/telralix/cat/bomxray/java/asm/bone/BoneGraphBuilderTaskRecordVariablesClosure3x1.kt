/*
 * Holds one variable and returns a message showing it whenever it is invoked.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.variable.BoneVariable

internal class BoneGraphBuilderTaskRecordVariablesClosure3x1(private val variable: BoneVariable) : () -> Any? {
  override fun invoke(): Any? = "Record variable: $variable"
}
