/*
 * Holds a small Java application as source, compiles it with the system compiler, packs the
 * classes into a jar and builds a BomXrayRuntime workspace over that jar. Main makes an interface
 * call through a Shape variable, calls an inherited method and runs a lambda. Shape also carries a
 * runtime-retained annotation with an enum argument, which skeleton tests read.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.workspace.Workspace
import com.telralix.cat.bomxray.workspace.container.truezip.TFileContainer
import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayRuntime
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider

/**
 * A small application compiled by the test: Circle is the only Shape made, Sub inherits run from
 * Base, Square is never made.
 */
object TestApp {
  /**
   * All types share Main.java, which Java allows because only Main is public.
   */
  private val SOURCE = """
    package app;
    public class Main {
      public static void main(String[] args) {
        Shape s = new Circle();
        int total = 0;
        for (int i = 0; i < args.length; i++) {
          total += s.area();
        }
        Base b = new Sub();
        b.run();
        int sum = total;
        Runnable r = () -> System.out.println("total " + sum);
        r.run();
      }
    }
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @interface Marker { java.lang.annotation.ElementType value(); }
    @Marker(java.lang.annotation.ElementType.TYPE)
    interface Shape { int area(); default int twice() { return 2 * area(); } }
    class Circle implements Shape { public int area() { return 1; } }
    class Square implements Shape { public int area() { return 2; } }
    class Base { void run() {} }
    class Sub extends Base {}
  """.trimIndent()

  /** Compiles the application into dir and packs it as dir/app.jar. */
  fun jar(dir: Path): Path {
    // javac places the classes under classes/app by package, whatever directory the source is in.
    val src = Files.createDirectories(dir.resolve("src/app")).resolve("Main.java")
    Files.writeString(src, SOURCE)
    val classes = Files.createDirectories(dir.resolve("classes"))
    // -g keeps debug information in the class files, and any nonzero status aborts.
    val rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", classes.toString(), src.toString())
    check(rc == 0) { "javac failed" }
    val jar = dir.resolve("app.jar")
    JarOutputStream(Files.newOutputStream(jar)).use { out ->
      Files.walk(classes).filter { Files.isRegularFile(it) }.sorted().forEach {
        // Jar entry names must use forward slashes, so backslash separators are replaced.
        out.putNextEntry(JarEntry(classes.relativize(it).toString().replace('\\', '/')))
        Files.copy(it, out)
        out.closeEntry()
      }
    }
    return jar
  }

  /**
   * Each call compiles and packs the app again in dir. It then scans the jar with the runtime's
   * class inspector through a TrueZIP container.
   */
  fun workspace(runtime: BomXrayRuntime, dir: Path): Workspace =
    runtime.createWorkspaceBuilder()
      .inspector(runtime.createClassInspector())
      .container(TFileContainer(jar(dir).toFile()))
      .build()
}
