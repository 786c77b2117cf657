/*
 * Frame value for a local slot that carries no typed content; its slot mirrors the constructor
 * argument, its type is void and its size is always one.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.java.type.JavaVoidType

class EmptyFrameValue(val local: Int) : FrameValue() {
  override val slot: Int = local

  override val type: JavaVoidType = JavaVoidType

  override fun getSize(): Int =
    1

  override fun toString(): String {
    return ToStringBuilder.create(this)
        .add("local", local)
        .build()
  }
}
