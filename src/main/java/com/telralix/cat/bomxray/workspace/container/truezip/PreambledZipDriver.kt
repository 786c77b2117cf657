/*
 * Shares one TrueZIP ZIP driver that lets archives carry a preamble before their ZIP data.
 */
package com.telralix.cat.bomxray.workspace.container.truezip

import de.schlichtherle.truezip.fs.archive.zip.ZipDriver
import de.schlichtherle.truezip.socket.sl.IOPoolLocator

object PreambledZipDriver: ZipDriver(IOPoolLocator.SINGLETON)
{
    override fun getPreambled() = true
}
