/*
 * Represents one file or subdirectory found under a DirectoryContainer's directory as a container
 * entry. Path and type are fixed when the entry is built, while bytes are read from disk only when
 * the ByteSource is opened; asContainer reopens the file as a JarContainer. Equality and hashing
 * use only the underlying Path.
 */
package com.telralix.cat.bomxray.workspace.container.file

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry
import com.telralix.cat.bomxray.workspace.container.ContainerEntryType
import com.telralix.cat.bomxray.workspace.container.ContainerHelper
import com.telralix.cat.bomxray.workspace.container.jar.JarContainer
import com.google.common.io.ByteSource
import java.nio.file.Files
import java.nio.file.Path

class DirectoryContainerEntry(
    override val container: DirectoryContainer,
    private val file: Path
) : ContainerEntry
{
    // Path relative to the container root, e.g. directory /work and file /work/lib/a.jar give
    // lib/a.jar.
    override val path: String = container.directory.relativize(file).toString()

    // Checked once here, so later changes on disk are not reflected.
    override val type: ContainerEntryType = if (Files.isDirectory(file)) {
        ContainerEntryType.DIRECTORY
    } else {
        ContainerEntryType.of(path)
    }

    override val bytes: ByteSource
        get() = com.google.common.io.Files.asByteSource(file.toFile())

    override fun asContainer(): Container {
        ContainerHelper.ensureEntryIsContainer(this)
        return JarContainer.of(file.toFile())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DirectoryContainerEntry

        if (file != other.file) return false

        return true
    }

    override fun hashCode(): Int {
        return file.hashCode()
    }

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add("path", path)
        .add("type", type)
        .build()
}
