/*
 * Adapts one zip entry to a Guava ByteSource, opening a new stream from the shared ZipFile on each
 * openStream call; the caller closes each stream.
 */
package com.telralix.cat.bomxray.workspace.container.jar

import com.google.common.base.Optional
import com.google.common.io.ByteSource
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ZipEntryByteSource(
    private val zipFile: ZipFile,
    private val zipEntry: ZipEntry
) : ByteSource()
{
    /**
     * Returns -1 unchanged when the size is unknown.
     */
    override fun size(): Long = zipEntry.size

    override fun sizeIfKnown(): Optional<Long> {
        // a size of -1 means the entry's size is unknown
        return when (val size = zipEntry.size) {
            -1L -> Optional.absent()
            else -> Optional.of(size)
        }
    }

    override fun openStream(): InputStream {
        return zipFile.getInputStream(zipEntry)
    }
}
