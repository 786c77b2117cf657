/*
 * Builds a workspace from TestApp in a temporary directory and takes the body of app.Main.main. It
 * then checks that printing this body as text and exporting its graph as DOT both produce the
 * expected output.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.graph.BoneGraphDotExporterFactory
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.java.callflow.TestApp
import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayRuntime
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BonesPrinterTest {
  @TempDir
  lateinit var dir: Path

  private fun mainBones(): Bones {
    val workspace = TestApp.workspace(BomXrayRuntime(), dir)
    val main = workspace.classes.single { it.name.name == "app.Main" }.methods.single { it.name.name == "main" }
    // The body must be present and already be Bones; otherwise the !! or the cast fails the test.
    return main.body!!.get() as Bones
  }

  @Test
  fun `prints the bones of a method with a loop, a call and a lambda`() {
    val bones = mainBones()

    val text = StringWriter().also { BonesPrinter(BoneTextifier()).print(PrintWriter(it), bones) }.toString()

    // Each marker must appear in the printed text, and the full text is shown on failure.
    listOf("[method]", "[body]", "area", "run").forEach { assertTrue(it in text, "$it missing in:\n$text") }
    // At least one statement must carry the loop-head tag.
    assertTrue(bones.statements.any { it.hasTag(ControlTags.LOOP_HEAD) }, text)
    val dot = StringWriter().also { BoneGraphDotExporterFactory().create().export(bones.graph, it) }.toString()
    // Only checks that the export has the form of a DOT graph.
    assertTrue(dot.contains("digraph"), dot)
  }
}
