/*
 * Exposes the bytes of a JVM class file as a Guava ByteSource. The class's code location and
 * resource path are fixed at construction. Each openStream call then picks how to read them: an
 * entry inside a local jar or zip archive, a file under a local directory, or the URL's own stream
 * for any other protocol. Callers must close every stream they get back.
 */
package com.telralix.cat.bomxray.common

import com.google.common.io.ByteSource
import com.google.common.io.Closer
import com.telralix.cat.bomxray.common.file.FileHelper
import com.telralix.cat.bomxray.common.text.MoreStrings
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.URL
import java.util.jar.JarFile
import mu.KotlinLogging

class ClassByteSource private constructor(private val klass: Class<*>) : ByteSource() {

  val location: URL = locationOf(klass)

  val filename: String = fileNameOf(klass)

  val extension: String = MoreStrings.lower(FileHelper.extension(location.file))

  override fun openStream(): InputStream {
    log.trace { "Open stream; location=$location, filename=$filename, extension=$extension" }

    // The archive branch is taken only for file URLs whose extension is in JAR_EXTENSIONS; any
    // other file location is treated as a class directory.
    val stream = if (location.protocol == "file" && extension in JAR_EXTENSIONS) {
      val file = File(location.toURI())

      log.trace { "File: $file" }

      val closer = Closer.create()

      // The Closer gathers the JarFile and the entry stream so that the wrapper below can release
      // both with one close.
      val jar = closer.register(JarFile(file))

      // Throws IllegalStateException when the archive has no entry at the class's path.
      val entry = jar.getJarEntry(filename) ?: error("Missing JAR entry: $filename")

      log.trace { "Open stream from JAR file: ${jar.name}; entry: ${entry.name}" }

      val delegate = closer.register(jar.getInputStream(entry))

      // Closing the stream also closes the JAR file
      object : FilterInputStream(delegate) {
        override fun close() {
          closer.close()
        }
      }
    }
    else if (location.protocol == "file") {
      val dir = File(location.toURI())
      // The class file sits at its package path below the directory, for example
      // com/acme/Foo.class.
      val file = File(dir, filename)

      log.trace { "Open stream from file: ${file.path}" }

      FileInputStream(file)
    }
    else {
      log.trace { "Open stream from location: $location" }

      location.openStream()
    }

    return stream
  }

  override fun toString(): String {
    return "${javaClass.simpleName}(klass=$klass, location=$location, filename='$filename', extension='$extension')"
  }

  companion object {
    private val log = KotlinLogging.logger {}

    private val JAR_EXTENSIONS = setOf(
      "jar",
      "zip"
    )

    fun classLoaderOf(klass: Class<*>): ClassLoader {
      // Classes loaded by the bootstrap loader report a null loader, so the system loader is used
      // instead.
      return klass.classLoader ?: ClassLoader.getSystemClassLoader()
    }

    fun locationOf(klass: Class<*>): URL {
      val codeSource = klass.protectionDomain.codeSource
      if (codeSource != null) {
        return codeSource.location!!
      }
      else {
        // Without a code source, the location falls back to the URL the loader gives for the
        // class's own resource.
        val classLoader = classLoaderOf(klass)
        return classLoader.getResource(fileNameOf(klass))
            ?: throw RuntimeException("Unable to determine location of $klass")
      }
    }

    fun fileNameOf(klass: Class<*>): String {
      // For example, com.acme.Foo becomes com/acme/Foo.class, and a nested class keeps its $ name,
      // as in Foo$Bar.class.
      return klass.name.replace(".", "/") + ".class"
    }

    fun create(klass: Class<*>): ClassByteSource {
      return ClassByteSource(klass)
    }
  }
}
