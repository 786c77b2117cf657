/*
 * Wraps a failure while inspecting a container entry, appending the entry's path and its
 * container's id to the message.
 */
package com.telralix.cat.bomxray.workspace.inspect

import com.telralix.cat.bomxray.workspace.container.ContainerEntry

class InspectionException(
    val entry: ContainerEntry,
    message: String,
    cause: Exception
): Exception(message, cause) {
    override val message: String?
        get() = super.message + ": ${entry.path} from ${entry.container.id}"

}
