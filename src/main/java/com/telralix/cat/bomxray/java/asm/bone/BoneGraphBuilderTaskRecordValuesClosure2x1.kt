/*
 * Renders the captured value into a message string each time it is invoked.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.value.BoneValue

internal class BoneGraphBuilderTaskRecordValuesClosure2x1(private val value: BoneValue) : () -> Any? {
  override fun invoke(): Any? = "Record value: $value"
}
