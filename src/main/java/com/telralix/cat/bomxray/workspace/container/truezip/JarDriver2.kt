package com.telralix.cat.bomxray.workspace.container.truezip

import de.schlichtherle.truezip.fs.archive.zip.JarDriver
import de.schlichtherle.truezip.socket.sl.IOPoolLocator

object JarDriver2: JarDriver(IOPoolLocator.SINGLETON)
{
    /**
     * Reports archives as preambled, so a JAR with leading bytes before the ZIP data (such as a
     * self-extracting stub) still opens.
     */
    override fun getPreambled() = true
}
