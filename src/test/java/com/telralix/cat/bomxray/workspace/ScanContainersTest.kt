/*
 * Scans a temp directory holding a class file, a text file and a nested jar, in two ways. One uses
 * a TrueZIP container; the other uses a plain directory walk plus a container for one loaded
 * class. Each test checks which classes and containers reach the workspace. PathInspector stands
 * in for class reading: it names each class after its entry path and throws for entries whose
 * bytes read "bad". One class in the nested jar therefore fails, and it is left out while the rest
 * of the scan completes.
 */
package com.telralix.cat.bomxray.workspace

import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.builder.WorkspaceBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry
import com.telralix.cat.bomxray.workspace.container.file.ClassContainer
import com.telralix.cat.bomxray.workspace.container.file.DirectoryContainer
import com.telralix.cat.bomxray.workspace.container.truezip.TFileContainer
import com.telralix.cat.bomxray.workspace.inspect.InspectorSupport
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Makes a class named after the entry path; an entry holding "bad" cannot be read.
 */
class PathInspector : InspectorSupport() {
  /**
   * Only class entries are inspected, so notes.txt is never extracted.
   */
  override fun accept(entry: ContainerEntry) = entry.type.isKlass

  override fun extract(entry: ContainerEntry): SkeletonClass {
    // The whole entry is read and compared as text; check throws IllegalStateException for the bad
    // entry.
    check(String(entry.bytes.read()) != "bad") { "unreadable" }
    return SkeletonClass().apply {
      kind = ClassKinds.CLASS_KIND
      // A path such as com/x/A.class loses its suffix and goes through the name factory, giving
      // com.x.A.
      name = TestNames.create(entry.path.removeSuffix(".class"))
    }
  }
}

class ScanContainersTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Lays out com/x/A.class, notes.txt, and lib/inner.jar holding com/y/B.class plus com/y/C.class,
   * whose content is bad.
   */
  private fun layout() {
    Files.createDirectories(dir.resolve("com/x"))
    Files.writeString(dir.resolve("com/x/A.class"), "A")
    Files.writeString(dir.resolve("notes.txt"), "not a class")
    Files.createDirectories(dir.resolve("lib"))
    ZipOutputStream(Files.newOutputStream(dir.resolve("lib/inner.jar"))).use { zip ->
      mapOf("com/y/B.class" to "B", "com/y/C.class" to "bad").forEach { (path, text) ->
        zip.putNextEntry(ZipEntry(path))
        zip.write(text.toByteArray())
        zip.closeEntry()
      }
    }
  }

  /**
   * Every container given goes into one builder that scans with two threads.
   */
  private fun scan(vararg containers: Container) =
    WorkspaceBuilder(TestNames).threadCount(2).inspector(PathInspector()).container(*containers).build()

  @Test
  fun `scans a TrueZIP tree and the jar nested in it, skipping entries that fail`() {
    layout()

    val workspace = scan(TFileContainer(dir))

    // C is absent because its extraction threw.
    assertEquals(setOf("com.x.A", "com.y.B"), workspace.classes.map { it.name.name }.toSet())
    // Two containers: the directory and the jar nested in it.
    assertEquals(2, workspace.containers.size)
  }

  @Test
  fun `scans a directory walk with its nested jar, and a loaded class`() {
    layout()

    val workspace = scan(DirectoryContainer.of(dir), ClassContainer(PathInspector::class.java))

    val names = workspace.classes.map { it.name.name }.toSet()
    // The class container adds the loaded PathInspector class, named from its own path.
    assertEquals(setOf("com.x.A", "com.y.B", PathInspector::class.java.name), names)
    // Three containers: the directory walk, the nested jar and the class container.
    assertEquals(3, workspace.containers.size)
  }
}
