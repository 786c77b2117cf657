/*
 * Adapts a TrueZIP file, which may sit inside an archive, to a Guava ByteSource, taking its size
 * from the file length and opening a new TrueZIP input stream on each openStream call.
 */
package com.telralix.cat.bomxray.workspace.container.truezip

import com.google.common.base.Optional
import com.google.common.io.ByteSource

import de.schlichtherle.truezip.file.TFile
import de.schlichtherle.truezip.file.TFileInputStream

import java.io.InputStream

class TFileByteSource(val file: TFile) : ByteSource()
{
    override fun size() = file.length()

    override fun sizeIfKnown(): Optional<Long>
    {
        val size = file.length()
        return if (size != -1L) Optional.of(size) else Optional.absent()
    }

    override fun openStream(): InputStream
    {
        return TFileInputStream(file)
    }
}
