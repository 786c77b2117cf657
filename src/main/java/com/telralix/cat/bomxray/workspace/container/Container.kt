package com.telralix.cat.bomxray.workspace.container

import com.github.packageurl.PackageURL as PackageUrl

interface Container: Iterable<ContainerEntry> {
    val id: String

    //
    // Implementation is expected to return the number of entries available,
    // or UNKNOWN_SIZE if the size is not known.
    //

    val size: Int

    //
    // TODO: Add visitor `visit(ContainerVisitor)`?
    //


    // Marker:
    interface HasCoordinates {
        val coordinates: PackageUrl
    }

    // Marker:
    interface HasByteSize {
        val byteSize: Long
    }

    companion object {
        /**
         * Sentinel returned by getSize() when the entry count cannot be known up front; the
         * scanner logs it as "?".
         */
        const val UNKNOWN_SIZE = -1
    }
}
