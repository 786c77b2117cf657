/*
 * Exposes a TrueZIP file or archive as a Container whose entries are walked breadth-first. The
 * iterator queues the root's direct children. Each next call removes one file, queues that file's
 * children when it is a plain directory, and wraps it as a TFileContainerEntry. Nested archives
 * are returned as entries without being descended into. close unmounts the root from TrueZIP.
 */
package com.telralix.cat.bomxray.workspace.container.truezip

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry

import de.schlichtherle.truezip.file.TFile

import java.io.File
import java.nio.file.Path
import java.util.LinkedList

import kotlin.collections.addAll

open class TFileContainer(val file: TFile): Container, Container.HasByteSize, AutoCloseable
{
    companion object
    {
        const val ID_PREFIX = "truezip"

        internal fun listFiles(file: TFile): Sequence<TFile>
        {
            val files = file.listFiles()
            // A null listing is treated the same as an empty one.
            return if (files == null || files.isEmpty()) emptySequence() else files.asSequence()
        }
    }

    constructor(file: File): this(TFile(file, TArchiveDetectorFactory.get()))
    constructor(file: Path): this(file.toFile())

    override val id = "$ID_PREFIX:${file.path}"

    override val size = -1

    override val byteSize get() = TFileHelper.byteSize(file)

    override fun iterator(): Iterator<ContainerEntry>
    {
        val queue = LinkedList<TFile>().also { it.addAll(listFiles(file)) }
        return object : Iterator<ContainerEntry>
        {
            override fun hasNext()            = queue.isNotEmpty()
            override fun next(): ContainerEntry
            {
                val file = queue.remove()
                // Archives also report as directories, so they are excluded here and their
                // contents are reached only through asContainer.
                if (file.isDirectory && !file.isArchive) queue.addAll(listFiles(file))
                return TFileContainerEntry(this@TFileContainer, file)
            }
        }
    }

    override fun toString() = ToStringBuilder.create(this).add(file.path).build()

    override fun close() = TFileHelper.unmount(file)
}
