/*
 * Shares one TrueZIP JAR driver that lets archives carry a preamble before their ZIP data.
 */
package com.telralix.cat.bomxray.workspace.container.truezip

import de.schlichtherle.truezip.fs.archive.zip.JarDriver
import de.schlichtherle.truezip.socket.sl.IOPoolLocator

object PreambledJarDriver: JarDriver(IOPoolLocator.SINGLETON)
{
    override fun getPreambled() = true
}
