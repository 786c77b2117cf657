package com.telralix.cat.bomxray.workspace.container

import com.google.common.io.ByteSource

/**
 * One entry of a [Container]: a class file, a directory, a nested container or another file.
 */
interface ContainerEntry {
    /**
     * The container holding this entry, not the nested one it may hold.
     */
    val container: Container

    /**
     * Path of the entry within its container, `/`-separated.
     */
    val path: String

    val type: ContainerEntryType

    val bytes: ByteSource

    /**
     * The nested container this entry holds; only for entries of type CONTAINER.
     */
    fun asContainer(): Container
}
