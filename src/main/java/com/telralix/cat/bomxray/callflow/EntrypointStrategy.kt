package com.telralix.cat.bomxray.callflow

import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace

/**
 * Strategy to construct entry point set given a workspace.
 */
interface EntrypointStrategy {
    /**
     * Returns the methods to treat as call-graph roots for the workspace.
     */
    fun create(workspace : Workspace) : Set<SkeletonMethod>
}
