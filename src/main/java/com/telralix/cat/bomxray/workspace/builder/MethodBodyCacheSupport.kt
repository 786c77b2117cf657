package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import java.util.function.Supplier
import mu.KotlinLogging

/**
 * Support for creating [MethodBodyCache] instances.
 */
abstract class MethodBodyCacheSupport : MethodBodyCache {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Plain map with no locking, so registration is expected to finish before bodies are fetched.
     */
    private val factories: MutableMap<SkeletonMethod, Supplier<MethodBody>> = mutableMapOf()

    override fun register(method: SkeletonMethod, factory: Supplier<MethodBody>) {
        log.trace { "Register: $method -> $factory" }

        // This should always be new, so error if already registered
        check(method !in factories) { "Method already registered: $method" }

        factories[method] = factory
    }

    /**
     * Create a new body instance for the given method using the registered factory.
     */
    protected fun create(method: SkeletonMethod): MethodBody {
        // A method asked for before it is registered throws IllegalStateException.
        val factory = checkNotNull(factories[method]) { "Method not registered: $method" }
        log.trace { "Create body for method: $method using factory: $factory" }
        // Each call runs the factory again; any caching is up to the subclass.
        return factory.get()
    }
}
