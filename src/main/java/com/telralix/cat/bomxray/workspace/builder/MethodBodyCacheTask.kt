/*
 * Goes through each class in the builder context. For every method with a body supplier, it
 * registers that supplier with the cache and puts a cache-backed supplier in its place. Later
 * reads of method.body therefore go through the cache, which calls the original factory on demand.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import java.util.function.Supplier
import mu.KotlinLogging

/**
 * Task to register method bodies with a [MethodBodyCache].
 *
 * Requires that a [WorkspaceBuilderContext] is available in the context.
 */
class MethodBodyCacheTask(
    private val cache: MethodBodyCache,
) : Task {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    override fun run(context: TaskContext) {
        log.info { "Register methods with cache" }

        val wbc: WorkspaceBuilderContext = context.attributes.require(WorkspaceBuilderContext::class)

        var methodCount = 0

        for (entry in wbc.entries.values) {
            val klass = entry.klass

            for (method in klass.methods) {
                // Methods with a null body are skipped and not counted, so methodCount counts only
                // registered methods.
                val body = method.body ?: continue
                method.body = registerMethod(method, body)
                methodCount += 1
            }
        }

        log.info { "Registered $methodCount methods with cache" }
    }

    //
    // Method Bodies
    //

    private fun registerMethod(method: SkeletonMethod, factory: Supplier<MethodBody>): Supplier<MethodBody> {
        cache.register(method, factory)
        // The supplier captures the method rather than a body, so each get asks the cache again.
        return Supplier { cache.get(method) }
    }
}
