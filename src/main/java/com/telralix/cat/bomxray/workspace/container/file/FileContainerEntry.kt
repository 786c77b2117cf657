/*
 * Wraps the single file of a FileContainer as its only entry. Unlike the directory variant, path
 * is the File's path exactly as given, not made relative; type is decided once at construction,
 * and bytes are read lazily through a ByteSource over the file.
 */
package com.telralix.cat.bomxray.workspace.container.file

import com.google.common.io.ByteSource
import com.google.common.io.Files
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry
import com.telralix.cat.bomxray.workspace.container.ContainerEntryType
import com.telralix.cat.bomxray.workspace.container.ContainerHelper
import com.telralix.cat.bomxray.workspace.container.jar.JarContainer
import java.io.File

class FileContainerEntry(
    override val container: FileContainer,
    private val file: File
) : ContainerEntry
{
    override val path: String = file.path

    override val type: ContainerEntryType = if (file.isDirectory) {
        ContainerEntryType.DIRECTORY
    } else {
        ContainerEntryType.of(path)
    }

    // A new ByteSource is made on each access, and nothing is read until a stream is opened.
    override val bytes: ByteSource
        get() = Files.asByteSource(file)

    override fun asContainer(): Container {
        ContainerHelper.ensureEntryIsContainer(this)
        return JarContainer.of(file)
    }

    // Equality ignores the container and compares only the File, matching hashCode below.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FileContainerEntry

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
