/*
 * A no-op callback: invoking it does nothing and returns Unit.
 */
package com.telralix.cat.bomxray.java.asm.bone

internal object BoneGraphBuilderTaskCompanionLogClosure : () -> Unit {
  override fun invoke() = Unit
}
