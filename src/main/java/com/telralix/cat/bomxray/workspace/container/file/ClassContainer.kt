/*
 * Treats one loaded class as a container that holds exactly one entry, a ClassContainerEntry for
 * that class.
 */
package com.telralix.cat.bomxray.workspace.container.file

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry

/**
 * Single class file as a [Container].
 */
class ClassContainer(val klass: Class<*>) : Container {
    /**
     * Builds the id from a literal class prefix and the canonical name, for example
     * class:java.lang.String.
     */
    override val id = "class:${klass.canonicalName}"

    override val size = 1

    /**
     * Each call returns a fresh iterator with its own done flag, so the container can be walked
     * again; each walk yields one entry and then reports no more.
     */
    override fun iterator(): Iterator<ContainerEntry> = object : Iterator<ContainerEntry> {
        private var done: Boolean = false

        override fun hasNext(): Boolean {
            return !done
        }

        // A second call throws NoSuchElementException, as the Iterator contract requires.
        override fun next(): ContainerEntry {
            if (done) {
                throw NoSuchElementException()
            }
            done = true
            return ClassContainerEntry(this@ClassContainer, klass)
        }
    }

    override fun toString() = ToStringBuilder.create(this)
        .add(klass.canonicalName)
        .build()

    companion object {
        /**
         * String prefix used for all [com.telralix.cat.bomxray.workspace.container.Container.id]s for [ClassContainer]s.
         */
        const val ID_PREFIX = "class"
    }
}
