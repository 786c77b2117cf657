/*
 * Guard helpers: one rejects non-container entries with IllegalArgumentException, and the other
 * throws UnsupportedOperationException.
 */
package com.telralix.cat.bomxray.workspace.container

object ContainerHelper {
    fun ensureEntryIsContainer(entry: ContainerEntry) {
        require(entry.type.isContainer) { "Entry not a container: $entry" }
    }

    /**
     * It never returns, despite its Exception return type.
     */
    fun nestedContainerUnsupported(): Exception {
        throw UnsupportedOperationException("Nested containers are not supported")
    }
}
