package com.telralix.cat.bomxray.workspace.builder

import com.google.common.base.Stopwatch
import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.workspace.Workspace
import com.telralix.cat.bomxray.workspace.container.Container
import com.telralix.cat.bomxray.workspace.container.SkeletonContainer
import com.telralix.cat.bomxray.workspace.inspect.Inspector
import mu.KotlinLogging
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * A builder for [Workspace]s.
 */
@Component
@Scope("prototype")
class WorkspaceBuilder(@Inject private val classNameFactory: ClassNameFactory) {
    companion object {
        internal val log = KotlinLogging.logger {}
    }

    /**
     * Defaults to a single worker thread; threadCount() only accepts values above zero.
     */
    private var threadCount = 1
    private val inspectors = mutableListOf<Inspector>()
    private val containers = mutableListOf<Container>()
    private val models = mutableListOf<SkeletonContainer>()

    private var methodBodyCache: MethodBodyCache? = null

    /**
     * Rejects zero or negative counts with IllegalArgumentException.
     */
    fun threadCount(threadCount: Int): WorkspaceBuilder {
        require(threadCount > 0) { "Count must be greater than zero" }
        this.threadCount = threadCount
        return this
    }

    /**
     * Add an [Inspector] to bundles found in a [Container].
     *
     * @param inspector The inspector to add
     * @return The current builder instance reference
     */
    fun inspector(inspector: Inspector): WorkspaceBuilder {
        this.inspectors += inspector
        return this
    }

    /**
     * Add one or more [Container]s to create [WorkspaceEntry]s for.
     *
     * @param containers One or more containers to add.
     * @return The current builder instance reference
     */
    fun container(vararg containers: Container): WorkspaceBuilder {
        this.containers += containers
        return this
    }

    /**
     * Add one or more [SkeletonContainer]s whose classes are registered as models.
     *
     * @param models One or more models to add
     * @return The current builder instance reference
     */
    fun model(vararg models: SkeletonContainer): WorkspaceBuilder {
        this.models += models
        return this
    }

    /**
     * Enable a [MethodBodyCache] for this builder. When present, [MethodBodyCacheTask]
     * runs after [RegisterClassesTask].
     */
    fun methodBodyCache(methodBodyCache: MethodBodyCache): WorkspaceBuilder {
        this.methodBodyCache = methodBodyCache
        return this
    }

    /**
     * Runs every registered task to completion before reading results out of the shared context.
     * Task failures are logged by the executor hook rather than rethrown here, so the workspace
     * can still be built from whatever the tasks managed to fill in.
     */
    fun build(): Workspace {
        log.info { "Building workspace" }
        val watch = Stopwatch.createStarted()

        val context = WorkspaceBuilderContext()
        val threadFactory = ThreadFactory { Thread(it) }
        // Fixed pool of threadCount core and max threads over an unbounded queue, so extra tasks
        // wait in line rather than spawning threads or being rejected.
        val executor = object : ThreadPoolExecutor(
            this@WorkspaceBuilder.threadCount, this@WorkspaceBuilder.threadCount,
            0L, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            threadFactory
        ) {
            // Logs any exception thrown by a task so it is not silently lost.
            override fun afterExecute(r: Runnable, t: Throwable?) {
                if (t != null) {
                    log.warn(t) { "Task failed: $r" }
                }
            }
        }

        // @formatter:off
        val builder = TaskManager.Builder()
            .executor(executor)
            .attributes(TaskAttributes().apply {
                set(context)
            })

        // Scanning is skipped entirely when no containers were added; in that case only the models
        // feed class registration.
        if (containers.isNotEmpty()) {
            builder.task(ScanContainersTask(inspectors, containers))
        }

        builder
            .task(RegisterClassesTask(models))

        // Added between registration and resolution, so it runs after classes are registered and
        // before they are resolved.
        methodBodyCache?.let { mc ->
            builder.task(MethodBodyCacheTask(mc))
            log.info { "Method-body cache enabled: $mc" }
        }

        // Order of tasks added to the builder fixes the pipeline: scan, register, optional cache,
        // resolve classes, then structure.
        builder .task(ResolveClassesTask(classNameFactory))
            .task(ResolveStructureTask())
        // @formatter:on

        builder.build().run()

        // @formatter:off
        val workspace = Workspace(
            entries = context.entries,
            namespaces = context.namespaces,
            phantoms = context.phantoms.values,
            extenders = context.extenders,
            implementors = context.implementors
        )
        // @formatter:on

        log.info { "Built workspace; $watch" }
        return workspace
    }
}
