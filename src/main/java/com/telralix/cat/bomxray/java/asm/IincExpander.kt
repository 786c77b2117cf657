package com.telralix.cat.bomxray.java.asm

import kotlin.math.abs
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Replaces IINC with an equivalent load, constant push, add or subtract, and store sequence.
 *
 * ICONST_x is used for magnitudes 1 to 5, BIPUSH up to 127, SIPUSH up to 32767 and LDC beyond that.
 */
class IincExpander(visitor: MethodVisitor) : MethodVisitor(Opcodes.ASM9, visitor) {
  override fun visitIincInsn(varIndex: Int, increment: Int) {
    super.visitVarInsn(Opcodes.ILOAD, varIndex)
    val n = abs(increment)
    // Zero gets no ICONST branch and falls to BIPUSH 0 followed by ISUB, which leaves the value
    // unchanged.
    if (n in 1..5) {
      super.visitInsn(Opcodes.ICONST_0 + n)
    }
    else if (n <= Byte.MAX_VALUE) {
      super.visitIntInsn(Opcodes.BIPUSH, n)
    }
    else if (n <= Short.MAX_VALUE) {
      super.visitIntInsn(Opcodes.SIPUSH, n)
    }
    else {
      super.visitLdcInsn(n)
    }
    // The magnitude is pushed and the sign picks the operation, so -3 becomes ICONST_3 then ISUB.
    if (increment > 0) {
      //add
      super.visitInsn(Opcodes.IADD)
    }
    else {
      //sub
      super.visitInsn(Opcodes.ISUB)
    }
    super.visitVarInsn(Opcodes.ISTORE, varIndex)
  }
}
