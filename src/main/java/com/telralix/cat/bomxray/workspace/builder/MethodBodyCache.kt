package com.telralix.cat.bomxray.workspace.builder

import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import java.util.function.Supplier

/**
 * Holds method bodies built on demand from registered factories.
 */
interface MethodBodyCache {
    /**
     * Stores how to build the body; building is left to get.
     */
    fun register(method: SkeletonMethod, factory: Supplier<MethodBody>)

    fun get(method: SkeletonMethod): MethodBody
}
