package com.telralix.cat.bomxray.workspace.container

import java.util.LinkedList
import java.util.function.Predicate

import mu.KotlinLogging

class ContainerScanner(private val visitor: ContainerVisitor)
{
    enum class NestedMode {
        /// Ignore nested containers
        IGNORE,

        /// Push nested containers onto the scan queue.
        PUSH,

        /// Append nested containers to the scan queue.
        APPEND
    }

    //
    // Configuration
    //

    var nestMode: NestedMode = NestedMode.PUSH

    var containerFilter: Predicate<Container> = Predicate { true }

    var entryFilter: Predicate<ContainerEntry> = Predicate { true }

    //
    // State
    //

    // Scan queue of containers.
    private var queue: LinkedList<Container>? = null

    // List of containers scanned.
    private var scanned: LinkedList<Container>? = null

    /**
     * Scans the given containers and any nested ones queued along the way, returning every
     * container actually scanned in scan order; skipped ones are excluded.
     */
    fun scan(containers: List<Container>): List<Container> {
        log.debug { "Scanning ${containers.size} containers" }

        // Empty input is rejected rather than returning an empty result.
        require(containers.isNotEmpty()) { "At least one container must be given" }

        this.queue = LinkedList(containers)
        this.scanned = LinkedList()

        process()

        val result = this.scanned!!

        // Cleanup
        this.queue = null
        this.scanned = null

        return result
    }

    /**
     * Process the scanning queue until it is empty.
     */
    private fun process() {
        var scannedCount = 0
        var skippedCount = 0

        while (true) {
            // TODO: Add hooks to manage job stream...

            // Pop next container to scan; or break out of loop if queue is empty
            val container = queue?.poll() ?: break

            if (containerFilter.test(container)) {
                scanContainer(container)
                scannedCount++
            } else {
                log.debug { "Skipping container: $container" }

                visitor.visitSkipped(container)

                skippedCount++
            }
        }

        log.debug { "Scanned $scannedCount; skipped $skippedCount" }
    }

    /**
     * Scan the given container, visiting all the entries (optionally filtered).  Nested containers
     * are queued based on the configured nested mode.
     */
    private fun scanContainer(container: Container) {
        log.debug { "Scanning: $container; ${if (container.size != Container.UNKNOWN_SIZE) container.size else "?"} entries" }

        // visitEnd runs even if the visitor or iteration throws, so the default visitor still
        // closes the container.
        try {
            visitor.visitBegin(container)

            container.forEach { entry ->
                if (entryFilter.test(entry)) {
                    scanEntry(entry)
                } else {
                    log.debug { "Skipping entry: $entry" }
                }
            }
        } finally {
            visitor.visitEnd(container)
        }

        // Only reached when scanning completed without an exception, so failed containers are not
        // reported as scanned.
        this.scanned!!.add(container)
    }

    private fun scanEntry(entry: ContainerEntry) {
        log.trace { "Entry: $entry" }

        // Container entries are never passed to visitEntry; they are either queued or dropped.
        if (entry.type.isContainer) {
            if (nestMode != NestedMode.IGNORE) {
                scanNested(entry)
            } else {
                log.debug { "Skipping nested: $entry" }
            }
        }
        else {
            visitor.visitEntry(entry)
        }
    }

    private fun scanNested(entry: ContainerEntry) {
        val container = entry.asContainer()

        log.debug { "Queuing nested: [$nestMode] $container" }

        when (nestMode) {
            // PUSH puts the nested container at the head, giving depth-first order; APPEND gives
            // breadth-first order.
            NestedMode.PUSH -> queue!!.push(container)
            NestedMode.APPEND -> queue!!.add(container)
            else -> throw RuntimeException("Unexpected nesting: $nestMode")
        }
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
