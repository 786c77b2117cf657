/*
 * Represents one entry inside a JarContainer. Its bytes are streamed from the container's shared
 * JarFile, so reading needs that JarFile to stay open, and entries cannot themselves be opened as
 * containers.
 */
package com.telralix.cat.bomxray.workspace.container.jar

import com.google.common.io.ByteSource
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry
import com.telralix.cat.bomxray.workspace.container.ContainerEntryType
import com.telralix.cat.bomxray.workspace.container.ContainerHelper
import java.util.jar.JarEntry

class JarContainerEntry(
    override val container: JarContainer,
    private val jarEntry: JarEntry
) : ContainerEntry
{
    // The entry name as stored in the archive, e.g. META-INF/MANIFEST.MF, with no container
    // prefix.
    override val path: String = jarEntry.name

    override val type: ContainerEntryType = if (jarEntry.isDirectory) {
        ContainerEntryType.DIRECTORY
    } else {
        ContainerEntryType.of(jarEntry.name)
    }

    override val bytes: ByteSource
        get() = ZipEntryByteSource(container.jarFile, jarEntry)

    override fun asContainer(): Container {
        // Always throws; the exception comes from the helper, so nested archives are never opened.
        throw ContainerHelper.nestedContainerUnsupported()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as JarContainerEntry

        // Compares only the JarEntry, not the container.
        if (jarEntry != other.jarEntry) return false

        return true
    }

    override fun hashCode(): Int {
        return jarEntry.hashCode()
    }

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add("path", path)
        .add("type", type)
        .build()
}
