package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.Opcodes

/**
 * The access flags of classes, fields and methods, as ASM reports them in an `access` bitmask.
 */
enum class AccessFlag(val mask: Int) {
  /**
   * Each mask is a single bit, so any flag can be tested on the same access value.
   */
  STATIC(Opcodes.ACC_STATIC),
  NATIVE(Opcodes.ACC_NATIVE),
  INTERFACE(Opcodes.ACC_INTERFACE),
  ABSTRACT(Opcodes.ACC_ABSTRACT),
  ANNOTATION(Opcodes.ACC_ANNOTATION),
  ENUM(Opcodes.ACC_ENUM),
  RECORD(Opcodes.ACC_RECORD);

  /**
   * True when [access] has this flag set.
   */
  fun `is`(access: Int): Boolean = access and mask != 0
}
