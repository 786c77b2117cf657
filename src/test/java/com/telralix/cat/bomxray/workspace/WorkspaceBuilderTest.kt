/*
 * Builds a workspace from skeleton classes made in memory: Base, Impl extending Base, and an
 * anonymous class nested in Impl. The tests check what WorkspaceBuilder derives from them: phantom
 * classes for names that are referenced but not supplied, supertype closures, assignability and
 * namespaces. They also cover cached method bodies, entry points, the closest implementation and
 * the class hierarchy graph. Fixture fields initialise in order, so the workspace is built only
 * after every class, method and body supplier above it exists. A final test repeats some checks on
 * the jar-based TestApp workspace.
 */
package com.telralix.cat.bomxray.workspace

import com.telralix.cat.bomxray.bone.graph.Annotates
import com.telralix.cat.bomxray.bone.graph.Extends
import com.telralix.cat.bomxray.bone.graph.Implements
import com.telralix.cat.bomxray.bone.graph.InstanceOf
import com.telralix.cat.bomxray.bone.graph.MemberOf
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.callflow.AccessibleConcreteEntrypointStrategy
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.java.callflow.JavaMainEntrypointStrategy
import com.telralix.cat.bomxray.java.callflow.TestApp
import com.telralix.cat.bomxray.java.type.JavaClassType
import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodParameter
import com.telralix.cat.bomxray.skeleton.MethodReturn
import com.telralix.cat.bomxray.skeleton.MethodFinder
import com.telralix.cat.bomxray.skeleton.MethodName
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.builder.GuavaMethodBodyCache
import com.telralix.cat.bomxray.workspace.builder.WorkspaceBuilder
import com.telralix.cat.bomxray.workspace.container.SkeletonContainer
import com.telralix.cat.bomxray.workspace.hierarchy.ClassHierarchyGraphBuilder
import com.telralix.cat.bomxray.workspace.hierarchy.ClassHierarchyGraphDotExporterFactory
import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayRuntime
import java.io.StringWriter
import java.nio.file.Path
import java.util.function.Supplier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WorkspaceBuilderTest {
  /**
   * Every method shares this descriptor, which takes com/b/Arg and returns com/a/Base. Arg is
   * never supplied, so it must become a phantom.
   */
  private val run = MethodDescriptor(listOf(JavaClassType.of("com/b/Arg")), JavaClassType.of("com/a/Base"))

  /**
   * kind defaults to a plain class. init runs last, so it can add supers, interfaces, annotations
   * or an outer class.
   */
  private fun klass(name: String, kind: ClassKind = ClassKinds.CLASS_KIND, init: SkeletonClass.() -> Unit = {}) =
    SkeletonClass().apply {
      this.kind = kind
      this.name = TestNames.create(name)
      init()
    }

  /**
   * Links the method to its class and appends it. methods is reassigned with a new list, so each
   * call adds exactly one method.
   */
  private fun SkeletonClass.method(name: String, vararg qualifiers: String) = SkeletonMethod().also {
    it.declaringClass = this
    it.name = MethodName(name)
    it.descriptor = run
    it.qualifiers = Qualifiers.of(*qualifiers)
    methods = methods + it
  }

  private val base = klass("com/a/Base")
  private val baseRun = base.method("run", "public")
  /**
   * Counts how many times the body supplier runs, for the cache test.
   */
  private var bodiesBuilt = 0

  init {
    // Builds a new empty body on every call. The cache test expects the builder to have wrapped
    // this supplier, so the counter shows how many real builds happened.
    baseRun.body = Supplier {
      bodiesBuilt++
      object : MethodBody {
        override val method = baseRun
        override val methodSignatures = emptySequence<MethodSignature>()
        override val methodParameters = emptySequence<MethodParameter>()
        override val methodReturns = emptySequence<MethodReturn>()
        override val fieldSignatures = emptySequence<FieldSignature>()
      }
    }
  }
  /**
   * An abstract method, which must not count as a concrete entry point.
   */
  private val baseTodo = base.method("todo", "public", "abstract")
  private val impl = klass("com/a/Impl") {
    // Impl refers to Api and Marker, which no supplied class defines.
    supers = setOf(TestNames.create("com/a/Base"))
    interfaces = setOf(TestNames.create("com/b/Api"))
    annotations = setOf(SkeletonAnnotation().apply { name = TestNames.create("com/b/Marker") })
  }
  private val implRun = impl.method("run", "public")
  private val implHidden = impl.method("hidden", "private")
  /**
   * Nested in Impl through outerClass, with a $1 name.
   */
  private val anonymous = klass("com/a/Impl$1") { outerClass = impl.name }

  /**
   * JUnit creates a test instance, and thus a new workspace, for each test method.
   */
  private val workspace = WorkspaceBuilder(TestNames)
    .threadCount(2)
    .methodBodyCache(GuavaMethodBodyCache())
    .model(SkeletonContainer("model", null, listOf(base, impl, anonymous)))
    .build()

  @Test
  fun `classes are registered, references resolved to phantoms and structure computed`() {
    val phantoms = workspace.phantoms.associateBy { it.name.name }
    // Exactly the three unresolved names become phantoms; Base and Impl are real.
    assertEquals(setOf("com.b.Api", "com.b.Marker", "com.b.Arg"), phantoms.keys)
    // A phantom's kind follows how it was referenced: as an interface or as an annotation.
    assertEquals(ClassKinds.INTERFACE_KIND, phantoms.getValue("com.b.Api").kind)
    assertEquals(ClassKinds.ANNOTATION_KIND, phantoms.getValue("com.b.Marker").kind)

    val implEntry = workspace.entry(impl.name)
    // The closures hold classes, not names. allSupers is just Base, because Base names no super of
    // its own.
    assertEquals(setOf(base), implEntry.allSupers)
    assertEquals(setOf(phantoms.getValue("com.b.Api")), implEntry.allInterfaces)
    // Only Base and Impl are assignable to Base; the anonymous class has no super link.
    assertEquals(setOf(base, impl), workspace.assignableTo(base.name).toSet())
    // Namespaces come from real and phantom classes alike; com.b holds only phantoms.
    assertEquals(setOf("com.a", "com.b"), workspace.namespaces.keySet())
  }

  @Test
  fun `method bodies are built once through the cache`() {
    // This get goes through the supplier the builder installed.
    val body = baseRun.body!!.get()

    assertSame(body, baseRun.body!!.get())
    // Two gets, one build.
    assertEquals(1, bodiesBuilt)
  }

  @Test
  fun `accessible concrete entry points and the closest implementation`() {
    // Only classes in the com.a namespace are searched.
    val strategy = AccessibleConcreteEntrypointStrategy().apply { namespaces = listOf("com.a") }

    assertEquals(setOf(baseRun, implRun), strategy.create(workspace))

    val signature = MethodSignature(base.name, MethodName("run"), run, Qualifiers.empty())
    // Impl declares its own run, so the closest concrete match with the same name and descriptor
    // is Impl's, not Base's.
    val found = MethodFinder.closestImplementationOf(signature, MethodFinder.CONCRETE.and(MethodFinder.NAME_DESCRIPTOR), listOf(impl, base))
    assertSame(implRun, found)
  }

  @Test
  fun `class hierarchy graph and its DOT export`() {
    val graph = ClassHierarchyGraphBuilder(workspace).build()
    val api = workspace.entry(TestNames.create("com/b/Api")).klass
    val marker = workspace.entry(TestNames.create("com/b/Marker")).klass
    val annotation = impl.annotations.single()

    // Edges run from subtype to supertype and from outer class to its nested class or method. They
    // also run from an annotation to the class it annotates, and from the annotation's type to the
    // annotation.
    assertTrue(graph.edgeConnectingOrNull(impl, base) is Extends)
    assertTrue(graph.edgeConnectingOrNull(impl, api) is Implements)
    assertTrue(graph.edgeConnectingOrNull(impl, anonymous) is MemberOf)
    assertTrue(graph.edgeConnectingOrNull(impl, implRun) is MemberOf)
    assertTrue(graph.edgeConnectingOrNull(annotation, impl) is Annotates)
    assertTrue(graph.edgeConnectingOrNull(marker, annotation) is InstanceOf)
    // The $1 class is tagged both nested and anonymous.
    assertTrue(anonymous.hasTag(StructureTags.NESTED) && anonymous.hasTag(StructureTags.ANONYMOUS))

    // The DOT text is checked only for its graph header and a class name.
    val dot = StringWriter().also { ClassHierarchyGraphDotExporterFactory().create().export(graph, it) }.toString()
    assertTrue(dot.contains("digraph") && dot.contains("Impl"), dot)
  }

  @Test
  fun `a workspace from a jar read by the class inspector`(@TempDir dir: Path) {
    val jarWorkspace = TestApp.workspace(BomXrayRuntime(), dir)
    // Maps plain names such as app.Main to the class-name keys of the workspace entries.
    val names = jarWorkspace.entries.keys.associateBy { it.name }

    assertTrue(listOf("app.Main", "app.Shape", "app.Circle", "app.Sub").all { it in names.keys }, names.keys.toString())
    // The app refers to Object, which is not in the jar, so Object becomes a phantom.
    assertTrue(jarWorkspace.phantoms.any { it.name.name == "java.lang.Object" })
    assertEquals(listOf("app.Main.main"), JavaMainEntrypointStrategy().create(jarWorkspace).map { "${it.declaringClass.name.name}.${it.name.name}" })

    val sub = jarWorkspace.entry(names.getValue("app.Sub")).klass
    val base = jarWorkspace.entry(names.getValue("app.Base")).klass
    // Sub gets an Extends edge to Base although Sub declares no members of its own.
    assertTrue(ClassHierarchyGraphBuilder(jarWorkspace).build().edgeConnectingOrNull(sub, base) is Extends)
  }
}
