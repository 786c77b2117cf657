/*
 * Compiles a one-class Java source into a temporary directory with the system compiler and copies
 * the class file under META-INF/versions/11. It then runs a class inspector on three directory
 * entries. Only the plain class entry may yield a skeleton class and reach the consumer; the
 * versioned copy and a directory are refused.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.container.file.DirectoryContainer
import com.telralix.cat.bomxray.workspace.container.file.DirectoryContainerEntry
import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayRuntime
import java.nio.file.Files
import java.nio.file.Path
import javax.tools.ToolProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ClassInspectorTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `a class entry becomes a skeleton class, multi-release copies are skipped`() {
    val source = dir.resolve("Greeter.java").toFile().apply {
      writeText("package p; public class Greeter { public String greet(String who) { return \"hi \" + who; } }")
    }
    val classes = dir.resolve("classes")
    // Zero is the compiler's success status; getSystemJavaCompiler returns null when tests run
    // without a JDK.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.path))
    val versioned = classes.resolve("META-INF/versions/11/p/Greeter.class")
    Files.createDirectories(versioned.parent)
    Files.copy(classes.resolve("p/Greeter.class"), versioned)

    val container = DirectoryContainer(classes)
    val inspector = BomXrayRuntime().createClassInspector()
    var consumed: String? = null
    // Captures the name of the node passed to the consumer, to compare it with the skeleton class.
    inspector.consumer = java.util.function.BiConsumer { _, node -> consumed = node.name }
    val found = mutableListOf<SkeletonClass>()

    // Returns true only for the entry it turns into a skeleton class.
    assertTrue(inspector.inspect(DirectoryContainerEntry(container, classes.resolve("p/Greeter.class"))) { _, klass -> found += klass })
    assertFalse(inspector.inspect(DirectoryContainerEntry(container, versioned)) { _, klass -> found += klass })
    assertFalse(inspector.inspect(DirectoryContainerEntry(container, classes.resolve("p"))) { _, klass -> found += klass })

    // single fails if the versioned copy or the directory also added a class.
    val klass = found.single()
    // Internal names use slashes, not dots.
    assertEquals("p/Greeter", klass.name.internalName)
    assertEquals("p/Greeter", consumed)
    assertTrue(klass.methods.any { it.toString().contains("greet") }, klass.methods.toString())
  }
}
