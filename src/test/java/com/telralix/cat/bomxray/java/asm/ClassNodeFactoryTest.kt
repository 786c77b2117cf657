/*
 * Builds a Java 1.4 class in memory with ASM and reads it back through ClassNodeFactory. The
 * class's one static method calls a JSR subroutine and uses IINC twice. The test checks that the
 * resulting method node has no JSR, RET or IINC left: the subroutine is inlined and each increment
 * becomes an explicit add or subtract.
 */
package com.telralix.cat.bomxray.java.asm

import com.google.common.io.ByteSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes

class ClassNodeFactoryTest {
  /**
   * A Java 1.4 class whose method calls a JSR subroutine and increments a local with IINC.
   */
  private fun oldClass(): ByteArray {
    // COMPUTE_MAXS makes ASM derive max stack and max locals, so the visitMaxs(0, 0) call below is
    // only a placeholder.
    val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
    writer.visit(Opcodes.V1_4, Opcodes.ACC_PUBLIC, "Old", null, "java/lang/Object", null)
    val mv = writer.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC, "run", "(I)I", null, null)
    val sub = Label()
    mv.visitCode()
    // Adds 5 to the int parameter in slot 0; the assertions expect this to come back as the single
    // IADD.
    mv.visitIincInsn(0, 5)
    mv.visitJumpInsn(Opcodes.JSR, sub)
    mv.visitVarInsn(Opcodes.ILOAD, 0)
    mv.visitInsn(Opcodes.IRETURN)
    // JSR pushes a return address, ASTORE 1 saves it, IINC by -1 is expected to become the single
    // ISUB, and RET 1 returns to the ILOAD after the JSR.
    mv.visitLabel(sub)
    mv.visitVarInsn(Opcodes.ASTORE, 1)
    mv.visitIincInsn(0, -1)
    mv.visitVarInsn(Opcodes.RET, 1)
    mv.visitMaxs(0, 0)
    mv.visitEnd()
    writer.visitEnd()
    return writer.toByteArray()
  }

  @Test
  fun `old classes get subroutines inlined and IINC expanded`() {
    val node = ClassNodeFactory().create("Old.class", ByteSource.wrap(oldClass()))
    val method = node.methods.single { it.name == "run" }
    // Labels, line numbers and frames report opcode -1 in ASM's tree API, so only real
    // instructions are kept.
    val opcodes = method.instructions.map { it.opcode }.filter { it >= 0 }
    assertTrue(Opcodes.JSR !in opcodes && Opcodes.RET !in opcodes && Opcodes.IINC !in opcodes, opcodes.toString())
    assertEquals(1, opcodes.count { it == Opcodes.IADD })
    assertEquals(1, opcodes.count { it == Opcodes.ISUB })
    // An expanded IINC loads the local and pushes a constant before adding, so it needs two stack
    // slots at once.
    assertTrue(method.maxStack >= 2)
  }
}
