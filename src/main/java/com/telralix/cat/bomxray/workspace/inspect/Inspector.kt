package com.telralix.cat.bomxray.workspace.inspect

import com.telralix.cat.bomxray.workspace.container.ContainerEntry

/**
 * Turns container entries into skeleton classes.
 */
interface Inspector {
    /**
     * Whether this inspector handles the entry, without inspecting it.
     */
    fun accept(entry: ContainerEntry): Boolean

    /**
     * Inspects the entry when accepted and hands the class to [handler]; false when not accepted.
     */
    fun inspect(entry: ContainerEntry, handler: InspectorHandler): Boolean
}
