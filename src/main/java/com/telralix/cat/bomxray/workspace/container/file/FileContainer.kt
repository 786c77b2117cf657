/*
 * Presents a single file as a container holding exactly one entry, a FileContainerEntry for that
 * file. Id and byte size are taken once at construction, and each iterator call starts a fresh
 * one-shot iterator.
 */
package com.telralix.cat.bomxray.workspace.container.file

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry
import java.io.File
import java.nio.file.Path

class FileContainer(
    val file: File
) : Container,
    Container.HasByteSize
{
    constructor(file: Path) : this(file.toFile())

    // E.g. file a/b.jar gives id file:a/b.jar.
    override val id: String = ID_PREFIX + ":" + file.path

    override val byteSize: Long = file.length()

    override val size: Int = 1

    override fun iterator(): Iterator<ContainerEntry>
    {
        return object : Iterator<ContainerEntry> {

            var done: Boolean = false

            override fun hasNext(): Boolean = !done

            override fun next(): ContainerEntry {
                // A second next() on the same iterator throws, matching the one-entry size.
                if (done) {
                    throw NoSuchElementException()
                }
                done = true
                return FileContainerEntry(this@FileContainer, file)
            }
        }
    }

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add(file.path)
        .build()

    companion object {
        const val ID_PREFIX: String = "file"
    }
}
