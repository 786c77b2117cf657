/*
 * Parses class bytes into ASM ClassNode trees in two passes. First, transform reads the input
 * through method visitors that inline JSR/RET subroutines in old class versions and wrap every
 * method in IincExpander. It then writes the result back out with recomputed max stack and locals.
 * Next, create parses those rewritten bytes with parsingOptions into the node it returns. When
 * level is set and enabled for the logger, maybeTrace logs a listing of the class. The File, Class
 * and KClass overloads all funnel into create(filename, ByteSource).
 */
package com.telralix.cat.bomxray.java.asm

import com.google.common.io.ByteSource
import com.google.common.io.Files
import com.telralix.cat.bomxray.common.ClassByteSource
import com.telralix.cat.bomxray.common.log.Level
import com.telralix.cat.bomxray.common.text.Snippet
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.reflect.KClass
import mu.KotlinLogging
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.JSRInlinerAdapter
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.util.TraceClassVisitor
import org.springframework.stereotype.Component

@Component
class ClassNodeFactory(
    val parsingOptions: Int = DEFAULT_PARSING_OPTIONS,

    private val level: Level? = null) {

  companion object {

    private val log = KotlinLogging.logger {}

    /**
     * Zero sets no ClassReader flags, so nothing is skipped.
     */
    const val DEFAULT_PARSING_OPTIONS: Int = 0
  }

  fun create(filename: String, input: ByteSource): ClassNode {
    log.trace { "Reading class: $filename; parsing-options: $parsingOptions" }

    val classNode = ClassNode()
    transform(input).openStream().use {
      ClassReader(it).accept(classNode, parsingOptions)
    }

    maybeTrace(classNode, filename)

    return classNode
  }

  private fun transform(input: ByteSource): ByteSource {
    // ClassNode.visit stores version before any visitMethod call, which the check below depends
    // on.
    val classNode = object : ClassNode(Opcodes.ASM9) {
      override fun visitMethod(
          access: Int,
          name: String,
          descriptor: String,
          signature: String?,
          exceptions: Array<String>?
      ): MethodVisitor {
        val visitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // old class files may contain JSR/RET subroutines, which get inlined
        return IincExpander(when {
        // V1_1 keeps a minor version in its upper bits, so its value is larger than V1_6 (50) and
        // needs its own test.
        version == Opcodes.V1_1 || version < Opcodes.V1_6 -> JSRInlinerAdapter(
            visitor,
            access,
            name,
            descriptor,
            signature,
            exceptions)
        else -> visitor
      })
      }
    }

    input.openStream().use {
      ClassReader(it).accept(classNode, parsingOptions)
    }

    // COMPUTE_MAXS recomputes max stack and locals, which JSR inlining can change; stack map
    // frames are not recomputed.
    val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
    classNode.accept(writer)

    return ByteSource.wrap(writer.toByteArray())
  }

  private fun maybeTrace(classNode: ClassNode, filename: String) {
    if (level != null && level.isEnabled(log)) {
      val buff = StringWriter()
      classNode.accept(TraceClassVisitor(null,
          LabelNumberingTextifier(classNode),
          PrintWriter(buff, true)))
      level.log(log, "$filename:${Snippet.apply(buff)}")
    }
  }

  fun create(file: File) = create(file.name, Files.asByteSource(file))

  fun create(klass: Class<*>) = create(ClassByteSource.fileNameOf(klass), ClassByteSource.create(klass))

  fun create(klass: KClass<*>) = create(klass.java)
}
