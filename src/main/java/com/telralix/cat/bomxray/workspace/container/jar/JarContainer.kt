/*
 * Exposes an opened JarFile as a container whose entries are JarContainerEntry wrappers over the
 * archive's entries. Entry count is read once, while byte size re-reads the file length on every
 * access.
 */
package com.telralix.cat.bomxray.workspace.container.jar

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry
import java.io.File
import java.util.jar.JarFile

class JarContainer(
    val jarFile: JarFile
) : Container,
    Container.HasByteSize
{
    override val id: String = "$ID_PREFIX:${jarFile.name}"

    override val size: Int = jarFile.size()

    override val byteSize: Long
        get() = File(jarFile.name).length()

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add(jarFile.name)
        .build()

    override fun iterator(): Iterator<ContainerEntry>
    {
        // Each iterator() call takes a fresh enumeration, so iterations are independent.
        val iter = jarFile.entries()

        return object : Iterator<ContainerEntry> {

            override fun hasNext(): Boolean = iter.hasMoreElements()
            override fun next(): ContainerEntry = JarContainerEntry(this@JarContainer, iter.nextElement())
        }
    }

    companion object
    {
        const val ID_PREFIX: String = "jar"

        @JvmStatic fun of(file: File): JarContainer {
            // Using the absolute file makes jarFile.name, and so the id, absolute, e.g.
            // jar:/work/lib.jar.
            return JarContainer(JarFile(file.absoluteFile))
        }
    }
}
