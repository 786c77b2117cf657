/*
 * Callback hooks with empty defaults, except visitEnd, which closes any AutoCloseable container;
 * an override that skips super leaves it open.
 */
package com.telralix.cat.bomxray.workspace.container

interface ContainerVisitor {
    fun visitBegin(container: Container) {

    }

    fun visitEntry(entry: ContainerEntry) {

    }

    fun visitEnd(container: Container) {
        // Always close the container
        if (container is AutoCloseable) {
            container.close()
        }
    }

    fun visitSkipped(container: Container) {

    }
}
