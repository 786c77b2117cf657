/*
 * Backs the method body cache with a Guava LoadingCache keyed by SkeletonMethod. On a miss, the
 * loader calls the inherited create, which runs the factory registered for that method, so
 * register must come before get. The builder takes its settings from the optional spec or uses
 * Guava defaults.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheBuilderSpec
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import mu.KotlinLogging

/**
 * Cache method bodies in a [LoadingCache].
 */
class GuavaMethodBodyCache(
    private val spec: CacheBuilderSpec? = null
) : MethodBodyCacheSupport() {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    private val bodies: LoadingCache<SkeletonMethod, MethodBody> =
        let {
            // A null spec gives a default builder with no size limit; a spec such as
            // "maximumSize=1000" would evict entries, and an evicted body is rebuilt from its
            // factory on the next get.
            val builder: CacheBuilder<Any, Any> = spec?.let {
                CacheBuilder.from(it)
            } ?: CacheBuilder.newBuilder()
            builder
        }.build(CacheLoader.from { it -> create(it!!) })

    override fun get(method: SkeletonMethod): MethodBody {
        // Pass through to cache; the body is created on a cache miss
        return bodies.get(method)
    }

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add("spec", spec)
        .build()
}
