/*
 * Builds and caches the single TrueZIP archive detector used to open containers. It starts from
 * every driver the TrueZIP service locator finds, skips the ODF driver, and swaps JAR and ZIP
 * drivers for their preambled singletons. It then maps extra file extensions onto those
 * singletons. The detector is built on the first get call and reused after that.
 */
package com.telralix.cat.bomxray.workspace.container.truezip

import de.schlichtherle.truezip.file.TArchiveDetector
import de.schlichtherle.truezip.fs.FsDriver
import de.schlichtherle.truezip.fs.FsScheme
import de.schlichtherle.truezip.fs.archive.zip.JarDriver
import de.schlichtherle.truezip.fs.archive.zip.OdfDriver
import de.schlichtherle.truezip.fs.archive.zip.ReadOnlySfxDriver
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver
import de.schlichtherle.truezip.fs.sl.FsDriverLocator

import javax.inject.Provider

import mu.KotlinLogging

import org.springframework.stereotype.Component

@Component
object TArchiveDetectorFactory : Provider<TArchiveDetector>
{
    private val log = KotlinLogging.logger { }

    fun create(): TArchiveDetector
    {
        val drivers = mutableMapOf<FsScheme, FsDriver>()

        val new = FsDriverLocator.SINGLETON.get()
        for ((scheme, driver) in new)
        {
            // The first matching branch wins, so the more specific driver types must stay above
            // the ZipDriver branch.
            when (driver)
            {
                //  the OdfDriver is not used
                is OdfDriver             -> continue
                is ReadOnlySfxDriver     -> drivers[scheme] = driver
                is JarDriver             -> drivers[scheme] = PreambledJarDriver
                is ZipDriver             -> drivers[scheme] = PreambledZipDriver
                else                     -> drivers[scheme] = driver
            }
        }

        // These writes come after the locator loop, so they replace any driver it registered for
        // the same extension.
        val jars = setOf("hpi", "wsr", "har", "sar", "aar", "rar", "mar", "nbm", "esa", "nar", "car")
        for (extension in jars)
        {
            drivers[FsScheme(extension)] = PreambledJarDriver
        }

        val zips = setOf("klib", "whl")
        for (extension in zips)
        {
            drivers[FsScheme(extension)] = PreambledZipDriver
        }

        if (log.isTraceEnabled)
        {
            for ((scheme, driver) in drivers)
            {
                log.trace { "$scheme -> $driver" }
            }
        }

        // The cast to String picks the constructor overload, and the lambda hands back the same
        // map on every call.
        return TArchiveDetector({ drivers }, null as String?)
    }

    /**
     * Kotlin's default lazy mode is synchronized, so concurrent first calls still build only one
     * detector.
     */
    private val instance: TArchiveDetector by lazy { create() }

    override fun get(): TArchiveDetector
    {
        return instance
    }
}
