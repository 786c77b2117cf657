/*
 * Wraps one file found while walking a TFileContainer. Its path and type are fixed at
 * construction, and each read of bytes creates a new TFileByteSource. asContainer checks the entry
 * type and then opens the file as a new TFileContainer. Equality and hashing use only the TrueZIP
 * file.
 */
package com.telralix.cat.bomxray.workspace.container.truezip

import com.google.common.io.ByteSource
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry
import com.telralix.cat.bomxray.workspace.container.ContainerEntryType
import com.telralix.cat.bomxray.workspace.container.ContainerHelper

import de.schlichtherle.truezip.file.TFile

class TFileContainerEntry(override val container: TFileContainer, val file: TFile): ContainerEntry
{
    // Files inside an archive use their name within that archive; other files are made relative to
    // the root, so root /a and file /a/b/c.txt give b/c.txt.
    override var path = if (file.isEntry) file.enclEntryName!! else TFileHelper.relativePath(container.file, file)

    // Archives are tested before directories because they also report as directories; any other
    // file gets its type from the path.
    override val type: ContainerEntryType = if (file.isArchive) ContainerEntryType.CONTAINER else if (file.isDirectory) ContainerEntryType.DIRECTORY else ContainerEntryType.of(path)

    override val bytes: ByteSource get() = TFileByteSource(file)

    override fun asContainer(): Container
    {
        ContainerHelper.ensureEntryIsContainer(this)
        return TFileContainer(file)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TFileContainerEntry

        if (file != other.file) return false

        return true
    }

    override fun hashCode(): Int
    {
        return file.hashCode()
    }

    override fun toString() =
        ToStringBuilder.create(this).add("path", path).add("type", type).build()
}
