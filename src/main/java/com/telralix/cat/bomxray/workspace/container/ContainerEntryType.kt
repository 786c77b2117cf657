/*
 * Sorts an entry path into one of four kinds. Package and module descriptors come out OTHER; then
 * a trailing slash means DIRECTORY, a "class" extension means CLASS, an extension in
 * containerExtensions means CONTAINER, and anything else is OTHER.
 */
package com.telralix.cat.bomxray.workspace.container

import com.google.common.collect.ImmutableSet
import com.telralix.cat.bomxray.common.file.FileHelper

enum class ContainerEntryType {
    CLASS,
    DIRECTORY,
    CONTAINER,
    OTHER;

    val isKlass: Boolean get() = this == CLASS

    val isDirectory: Boolean get() = this == DIRECTORY

    val isContainer: Boolean get() = this == CONTAINER

    val isOther: Boolean get() = this == OTHER

    companion object {
        /**
         * This is a var, and of() reads it on each call, so assigning a new set changes which
         * extensions count as containers.
         */
        @JvmStatic
        var containerExtensions: ImmutableSet<String> = ImmutableSet.of("jar", "war", "ear", "rar", "zip")

        @JvmStatic
        fun of(filepath: String): ContainerEntryType {
            val filename = FileHelper.filename(filepath)

            // Package and module descriptors are not treated as classes
            if (filename == "package-info.class" || filename == "module-info.class") {
                return ContainerEntryType.OTHER
            }

            // The slash check runs before the extension checks, so "lib/" and even "x.jar/" give
            // DIRECTORY, while "lib/a.jar" gives CONTAINER.
            return if (filepath.endsWith("/")) {
                DIRECTORY
            } else {
                val ext = FileHelper.extension(filename)
                if (ext == "class") {
                    CLASS
                } else if (containerExtensions.contains(ext)) {
                    CONTAINER
                } else {
                    OTHER
                }
            }
        }
    }
}
