package com.telralix.cat.bomxray.callflow

import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace

/**
 * Builds a Callflow for one algorithm, starting from the given entry points.
 */
interface CallflowFactory {
    /**
     * Create a {@link Callflow} using the given {@link Workspace} and set of entry points.
     */
    fun create(algorithm: CallflowAlgorithm, workspace : Workspace, entryPoints : Set<SkeletonMethod>) : Callflow
}
