/*
 * Holds local-variable metadata and renders it into a message string only when invoked.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.LocalVariableMetadata

internal class BoneGraphBuilderTaskRecordVariablesClosure2x1(
  private val metadata: LocalVariableMetadata
) : () -> Any? {
  override fun invoke(): Any? = "Record local-variable metadata: $metadata"
}
