/*
 * Builds a workspace from the compiled TestApp jar and checks three things. First, which app
 * methods the runtime's call-flow factory reaches from main under each CallflowAlgorithm. Second,
 * the skeleton read for the Shape interface. Third, the metrics, signature lookup and DOT export
 * of an RTA call graph. Each test compiles and scans its own copy of the app in a fresh temp dir.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.bone.graph.CallGraphDotExporterFactory
import com.telralix.cat.bomxray.callflow.CallflowAlgorithm
import com.telralix.cat.bomxray.java.asm.skeleton.EnumValue
import com.telralix.cat.bomxray.java.skeleton.ClassVersion
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayRuntime
import java.io.StringWriter
import java.lang.annotation.ElementType
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JavaCallflowFactoryTest {
  @TempDir
  lateinit var dir: Path

  private val runtime = BomXrayRuntime()

  @Test
  fun `CHA, RTA and RTA+ reach what each algorithm allows from main`() {
    val workspace = TestApp.workspace(runtime, dir)
    val entryPoints = JavaMainEntrypointStrategy().create(workspace)
    // main is the only entry point the main-method strategy finds.
    assertEquals(listOf("app.Main.main"), entryPoints.map { "${it.declaringClass.name}.${it.name}" })

    // Reached methods are turned into owner.name strings, one set per algorithm, so each set can
    // be intersected with the methods of interest.
    val reached = CallflowAlgorithm.values().associateWith { algorithm ->
      runtime.callflowFactory.create(algorithm, workspace, entryPoints).methods
        .map { "${it.owner.name}.${it.name}" }.toSet()
    }
    val all = setOf("app.Circle.area", "app.Square.area", "app.Base.run")
    // CHA reaches every implementation of the called methods, including Square.area, although
    // Square is never created.
    assertEquals(all, reached.getValue(CallflowAlgorithm.CHA).intersect(all))
    // RTA reaches only Circle.area among these, because Circle is the only Shape created. RTA_PLUS
    // also reaches Base.run, which Sub inherits.
    assertEquals(setOf("app.Circle.area"), reached.getValue(CallflowAlgorithm.RTA).intersect(all))
    assertEquals(setOf("app.Circle.area", "app.Base.run"), reached.getValue(CallflowAlgorithm.RTA_PLUS).intersect(all))
    // Sub's constructor is reached because main instantiates Sub.
    assertTrue("app.Sub.<init>" in reached.getValue(CallflowAlgorithm.RTA))
  }

  @Test
  fun `class skeletons carry version, kind, modifier words and annotations`() {
    val shape = TestApp.workspace(runtime, dir).classes.single { it.name.name == "app.Shape" } as JavaClass
    val qualifiers = shape.methods.associate { it.name.name to it.qualifiers.flags }

    // Major version 61, minor 0 is the Java 17 class-file format.
    assertEquals(ClassVersion(61, 0), shape.version)
    assertEquals(ClassKinds.INTERFACE_KIND, shape.kind)
    // Interface methods carry their implicit modifiers as words: area is public and abstract, and
    // twice is public and default.
    assertEquals(setOf("public", "abstract"), qualifiers["area"])
    assertEquals(setOf("public", "default"), qualifiers["twice"])
    val marker = shape.annotations.single()
    assertEquals("app.Marker", marker.name.name)
    // An enum annotation argument is an EnumValue built from the enum's class name and constant
    // name. values can be null, hence the safe call.
    assertEquals(EnumValue(ClassName.of(ElementType::class), "TYPE"), marker.values?.get("value"))
  }

  @Test
  fun `call graph has metrics, parses vulnerable signatures and exports as DOT`() {
    val workspace = TestApp.workspace(runtime, dir)
    val callflow = runtime.callflowFactory.create(CallflowAlgorithm.RTA, workspace, JavaMainEntrypointStrategy().create(workspace))

    val metrics = callflow.metrics
    // One entry point, and the call count equals the number of edges in the call graph.
    assertEquals(1, metrics.entry_points.count)
    assertEquals(callflow.graph.edgeCount.toLong(), metrics.calls.count)

    // The signature is in internal-name form, owner/Class.method(descriptor). Its parsed owner,
    // name and descriptor must match a reached method.
    val area = runtime.parseMethodSignature("app/Circle.area()I")
    assertTrue(callflow.methods.any { it.owner == area.owner && it.name == area.name && it.descriptor == area.descriptor })

    val dot = StringWriter().also { CallGraphDotExporterFactory().create().export(callflow.graph, it) }.toString()
    assertTrue(dot.contains("digraph"), dot)
    assertTrue("app.Circle" in dot)
  }
}
