/*
 * Compiles small Java sources with the system compiler, reads them back as ASM class nodes and
 * runs InstructionsFactory on one method to check the instruction graph it builds. The checks
 * cover parameter and return types, control-flow successors of jumps, throws and returns, the
 * exception handler a throw reaches, which frame values Merged edges join, and the type a class
 * literal pushes. Graph verification is switched on per factory, so the first test also requires a
 * method with a loop, branches and a try-catch to pass it.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.java.asm.ClassNodeFactory
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactoryImpl
import com.telralix.cat.bomxray.java.type.JavaClassType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.bone.graph.Merged
import java.io.File
import java.io.StringWriter
import java.nio.file.Path
import javax.tools.ToolProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.LdcInsnNode

class InstructionsFactoryTest {
  @TempDir
  lateinit var dir: Path

  private fun compile(name: String, source: String): ClassNode {
    val file = dir.resolve("$name.java").toFile().apply { writeText(source) }
    // -g keeps debug information in the class file, and status 0 means javac succeeded. Source and
    // class both live in the per-test temp dir.
    val status = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", dir.toString(), file.path)
    assertEquals(0, status)
    return ClassNodeFactory().create(File(dir.toFile(), "$name.class"))
  }

  private fun factory(verify: Boolean): InstructionsFactory {
    val typeFactory = JavaTypeFactoryImpl()
    // A type factory is created for each factory and shared with its method context factory.
    return InstructionsFactory(typeFactory, MethodContextFactory(typeFactory)).also { it.verify = verify }
  }

  @Test
  fun `graph of a method with a branch, a loop and a try-catch passes verification`() {
    val klass = compile("Sample", """
      public class Sample {
        static int run(int n, String s) {
          int total = 0;
          for (int i = 0; i < n; i++) {
            if (i % 2 == 0) { total += i; } else { total -= 1; }
          }
          try {
            if (s.isEmpty()) { throw new NumberFormatException(); }
            total += Integer.parseInt(s);
          } catch (NumberFormatException e) {
            total = -1;
          }
          return total;
        }
      }
    """.trimIndent())
    val method = klass.methods.single { it.name == "run" }

    val instructions = factory(verify = true).create(klass, method)

    // Declared parameter types in order, for run(int, String).
    assertEquals(listOf(JavaIntType, JavaClassType.of(String::class)), instructions.method.parameters)
    assertEquals(JavaIntType, instructions.returns.type)
    // The method is static, so n and s take slots 0 and 1. Sorting makes the check independent of
    // the order in which parameters are listed.
    assertEquals(listOf(0, 1), instructions.parameters.map { it.index }.sorted().toList())

    val graph = instructions.graph
    // Only edges in controlFlowEdges count. A target can be an Instruction or a sentinel label
    // such as the exit.
    val controlSuccessors = { node: Instruction ->
      instructions.controlFlowEdges.filter { graph.incidentNodes(it).source() == node }.map { graph.incidentNodes(it).target() }.toSet()
    }
    // the loop: some jump goes back to an earlier instruction
    val jumps = instructions.instructions.filterIsInstance<JumpInstruction>().toList()
    // A jump to a smaller index is the loop's back edge.
    assertTrue(jumps.any { jump -> controlSuccessors(jump).any { it is Instruction && it.index < jump.index } })
    // the branches: conditional jumps have a taken and a fall-through successor
    val conditional = jumps.filter { it.opcode != Opcodes.GOTO }
    // There are three conditional jumps: the loop test, the i % 2 test and the s.isEmpty() test.
    // Every other jump is a GOTO.
    assertEquals(3, conditional.size)
    // Each conditional needs both its taken target and its fall-through, so it must have at least
    // two instruction successors.
    conditional.forEach { assertTrue(controlSuccessors(it).filterIsInstance<Instruction>().size >= 2, it.toString()) }
    // IINC was expanded by the class reader
    assertTrue(instructions.instructions.none { it.opcode == Opcodes.IINC })
    // the try/catch: one handler, and the throw inside its scope goes to it
    val handler = instructions.exceptionHandlers.single()
    assertEquals("java.lang.NumberFormatException", handler.type.name)
    val athrow = instructions.instructions.filterIsInstance<ThrowInstruction>().single()
    // The throw lies inside the try range, so the infix lookup must return the catch's handler.
    assertEquals(handler, instructions exceptionHandlerOf athrow)
    // the single return flows to the exit sentinel
    val ret = instructions.instructions.filterIsInstance<ReturnInstruction>().single()
    // The return's only control successor is the exit sentinel.
    assertEquals(setOf(SentinelLabel.EXIT_LABEL), controlSuccessors(ret))
    // total is merged at the loop head and after the try/catch
    val totalStores = instructions.instructions.filter { it.opcode == Opcodes.ISTORE && it.slot == 2 }.toList()
    // total is slot 2. It is assigned at its initialisation, in each if branch, by the parseInt
    // sum and in the catch, which gives at least four int stores.
    assertTrue(totalStores.size >= 4)

    // DOT export of the graph
    val dot = StringWriter().also { InstructionGraphDotExporterFactory(instructions.diagnosticHelper).create().export(graph, it) }.toString()
    assertTrue(dot.startsWith("digraph"), dot.take(100))
    assertTrue("IRETURN" in dot && "ATHROW" in dot)
  }

  @Test
  fun `merges of a reused slot holding an int and a String are pruned`() {
    // b and n take slots 0 and 1. x in one branch and y in the other both reuse slot 2, once as an
    // int and once as a String.
    val klass = compile("Reuse", """
      public class Reuse {
        static int run(boolean b, int n) {
          if (b) { int x = n; n = x + 1; } else { String y = "a"; n = y.length(); }
          return n;
        }
      }
    """.trimIndent())
    val instructions = factory(verify = false).create(klass, klass.methods.single { it.name == "run" })

    // Collects the type at each end of every Merged edge. nodeU and nodeV read the two ends
    // without regard to direction.
    val merged = instructions.graph.edges().filterIsInstance<Merged>()
      .map { instructions.graph.incidentNodes(it).let { ends -> (ends.nodeU() as FrameValue).type to (ends.nodeV() as FrameValue).type } }
      .toList()
    // n is still merged after the if/else; x and y, sharing slot 2, are not
    assertTrue(merged.isNotEmpty())
    // Every remaining merge joins two ints, which is n. A merge between the int and the String in
    // slot 2 would fail this.
    assertTrue(merged.all { (a, b) -> a == JavaIntType && b == JavaIntType }, merged.toString())
  }

  @Test
  fun `a class literal pushes a java lang Class`() {
    // String.class compiles to an LDC whose constant is a type.
    val klass = compile("Literal", "public class Literal { static Object run() { return String.class; } }")
    val instructions = factory(verify = false).create(klass, klass.methods.single { it.name == "run" })

    // Exactly one operation value comes from an LDC node: the class literal.
    val literal = instructions.operationValues.single { it.instruction is LdcInsnNode }
    // The pushed value is typed java.lang.Class, not String.
    assertEquals(JavaClassType.of(Class::class), literal.type)
  }
}
