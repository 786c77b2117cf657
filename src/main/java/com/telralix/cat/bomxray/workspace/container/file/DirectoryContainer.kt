/*
 * Presents every path beneath a directory as a container entry. The tree is walked lazily on the
 * first call to size or iterator, and the resulting set is cached, so later changes on disk are
 * not seen. Each iterator wraps paths from that cached set into DirectoryContainerEntry objects on
 * demand. The of factories check that the path exists and is a directory, but the constructor
 * itself checks nothing.
 */
package com.telralix.cat.bomxray.workspace.container.file

import com.google.common.annotations.VisibleForTesting
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry
import mu.KotlinLogging
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Collectors
import java.util.stream.Stream

/**
 * [Container] implementation to support processing of directories containing files.
 */
open class DirectoryContainer(val directory: Path) : Container {
    override val id = "$ID_PREFIX:$directory"

    /**
     * Null until the first scan; afterwards it holds every walked path except the root, nested
     * directories included.
     */
    private var files: Set<Path>? = null

    override val size: Int
        get() = calculateSize()

    private fun scan() {
        // use closes the walk stream, which keeps directory handles open until it is closed.
        walk(directory).use { stream ->
            // everything below the directory, excluding the directory itself
            val found = stream.filter { file -> file != directory }.collect(Collectors.toSet())
            // An empty directory is only logged; files becomes an empty set and size reports 0.
            if (found.isEmpty()) {
                log.warn { "No files found while scanning: $directory" }
            }
            files = found
        }
    }

    /**
     * Open so that tests can supply their own stream instead of walking the real file system.
     */
    @VisibleForTesting
    protected open fun walk(path: Path): Stream<Path> = Files.walk(path)

    private fun maybeScan() {
        if (files == null) {
            scan()
        }
        if (files == null) {
            throw IllegalStateException("Scan did not produce files")
        }
    }

    private fun calculateSize(): Int {
        maybeScan()
        return files!!.size
    }

    override fun iterator(): Iterator<ContainerEntry> {
        maybeScan()
        // Iteration order follows the collected set, not the order of the walk.
        val iter: Iterator<Path> = files!!.iterator()
        return object : Iterator<ContainerEntry> {
            override fun hasNext(): Boolean {
                return iter.hasNext()
            }

            override fun next(): ContainerEntry {
                return DirectoryContainerEntry(this@DirectoryContainer, iter.next())
            }
        }
    }

    override fun toString(): String = ToStringBuilder.create(this)
        .add(directory)
        .build()

    companion object {
        private val log = KotlinLogging.logger {}

        /**
         * String prefix used for all [Container.id]s for [DirectoryContainer]s.
         */
        const val ID_PREFIX = "directory"

        /**
         * Return a [DirectoryContainer] for [directory].
         */
        @JvmStatic
        fun of(directory: Path): DirectoryContainer {
            // validate
            require(Files.exists(directory)) { "Directory not found: $directory" }
            // Both checks throw IllegalArgumentException through require before any container is
            // made.
            require(Files.isDirectory(directory)) { "Not a directory: $directory" }

            return DirectoryContainer(directory)
        }

        /**
         * Return a [DirectoryContainer] for [directory].
         */
        @JvmStatic
        fun of(directory: File) = of(directory.toPath())
    }
}
