/*
 * Holds the TrueZIP helpers the containers share: a relative-path helper, unmount calls that log
 * sync failures instead of throwing them, and a byte-size measure. The unmount without an argument
 * acts on the whole TrueZIP virtual file system.
 */
package com.telralix.cat.bomxray.workspace.container.truezip

import de.schlichtherle.truezip.file.TArchiveDetector
import de.schlichtherle.truezip.file.TFile
import de.schlichtherle.truezip.file.TVFS
import de.schlichtherle.truezip.fs.FsSyncException

import java.io.File
import java.nio.file.Paths

import kotlin.jvm.JvmStatic

import mu.KotlinLogging

object TFileHelper
{
    private val log = KotlinLogging.logger { }

    @JvmStatic
    fun relativePath(directory: TFile, file: TFile): String = Paths.get(directory.path).relativize(Paths.get(file.path)).toString()

    @JvmStatic
    fun unmount(file: TFile)
    {
        log.trace { "Unmount: $file" }
        try
        {
            TVFS.umount(file)
        }
        catch (e: FsSyncException)
        {
            // A sync failure is only logged, so callers such as close never see it.
            log.error(e) { "Failed to unmount: $file" }
        }
    }

    @JvmStatic
    fun unmount()
    {
        log.trace("Unmount")
        try
        {
            TVFS.umount()
        }
        catch (e: FsSyncException)
        {
            log.error("Failed to unmount", e)
        }
    }

    fun byteSize(file: TFile): Long
    {
        //  files outside any archive are measured on disk; files inside an archive are
        //  measured with archive detection turned off so they are read as plain entries

        val parent = file.enclArchive ?: return File(file.path).length()

        val innerArchive = file.innerArchive
        if (innerArchive != null) return TFile(file.parentFile, file.name, TArchiveDetector.NULL).length()

        return file.file.length()
    }
}
