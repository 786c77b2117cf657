package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.common.log.WARN
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.ContainerEntry
import com.telralix.cat.bomxray.workspace.container.ContainerScanner
import com.telralix.cat.bomxray.workspace.container.ContainerVisitor
import com.telralix.cat.bomxray.workspace.container.SkeletonContainer
import com.telralix.cat.bomxray.workspace.inspect.InspectionException
import com.telralix.cat.bomxray.workspace.inspect.Inspector
import mu.KotlinLogging

/**
 * Scan containers (and the containers nested in them) for classes.
 *
 * Each given container is scanned as a sub-task; each entry is offered to the inspectors in order
 * and the first that accepts it makes the class. Every scanned container becomes a
 * [SkeletonContainer] in the [WorkspaceBuilderContext].
 */
class ScanContainersTask(
    private val inspectors: List<Inspector>,
    private val containers: List<Container>
) : Task {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    override fun run(context: TaskContext) {
        log.info { "Scan ${containers.size} containers" }

        // The workspace builder context must be set as an attribute before this task runs.
        val builderContext = context.attributes.require(WorkspaceBuilderContext::class)

        for (container in containers) {
            // One sub-task per given container, so containers may be scanned concurrently; nested
            // containers stay in their outer container's sub-task.
            context.submit(ScanContainerTask(container, builderContext))
        }

        // Waits for every sub-task, so the count below covers all scanned containers, nested ones
        // included.
        context.join()

        log.info { "Scanned ${builderContext.containers.size} containers" }
    }

    private inner class ScanContainerTask(
        private val container: Container,
        private val builderContext: WorkspaceBuilderContext
    ) : Task {
        override fun run(context: TaskContext) {
            // A new Visitor per sub-task keeps class lists of concurrent scans apart.
            ContainerScanner(Visitor(builderContext)).scan(listOf(container))
        }

        override fun toString() = ToStringBuilder.create(this)
            .add("container", container)
            .build()
    }

    /**
     * The scanner visits one container after the other (nested ones are queued), so one class list
     * at a time is enough.
     */
    private inner class Visitor(private val builderContext: WorkspaceBuilderContext) : ContainerVisitor {
        private var classes = mutableListOf<SkeletonClass>()

        override fun visitBegin(container: Container) {
            log.debug { "Begin: $container" }
            // Starts a fresh list for each container, so classes of one container never reach the
            // next one's skeleton.
            classes = mutableListOf()
        }

        override fun visitEntry(entry: ContainerEntry) {
            // Captured once, so the handler adds to the list of the container being visited.
            val inspected = classes
            try {
                // The first inspector that accepts the entry wins.
                inspectors.any { inspector ->
                    inspector.inspect(entry) { _, klass ->
                        log.trace { "Class: $klass" }
                        inspected.add(klass)
                    }
                }
            }
            catch (e: InspectionException) {
                // One bad entry does not spoil the scan.
                log.WARN(e) { "Skipping entry" }
            }
        }

        override fun visitEnd(container: Container) {
            try {
                // Null for containers that carry no coordinates.
                val coordinates = (container as? Container.HasCoordinates)?.coordinates
                // toList copies, so the skeleton holds exactly the classes of this container.
                val skeleton = SkeletonContainer(container.id, coordinates, classes.toList())
                log.debug { "End: $skeleton" }
                // Sub-tasks add to the same collection, so adding is locked on it.
                synchronized(builderContext.containers) {
                    builderContext.containers.add(skeleton)
                }
            }
            finally {
                // In finally, so the base visitEnd runs even when building the skeleton throws.
                super.visitEnd(container)
            }
        }
    }

    /**
     * Counts only, keeping log lines short.
     */
    override fun toString() = ToStringBuilder.create(this)
        .add("inspectors", inspectors.size)
        .add("containers", containers.size)
        .build()
}
