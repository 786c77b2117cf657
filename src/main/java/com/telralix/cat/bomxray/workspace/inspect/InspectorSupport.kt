/*
 * Gives inspectors a shared inspect flow: check for interruption, filter the entry with accept,
 * extract a skeleton class, then pass it to the handler. Extraction failures and handler failures
 * are wrapped with different messages, so the exception shows which stage failed.
 */
package com.telralix.cat.bomxray.workspace.inspect

import com.telralix.cat.bomxray.common.thread.InterruptHelper
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.container.ContainerEntry

abstract class InspectorSupport: Inspector {
    override fun inspect(entry: ContainerEntry, handler: InspectorHandler): Boolean {
        // allow inspections to be interrupted before processing the entry
        InterruptHelper.maybeInterrupt()

        return if (accept(entry)) {
            val klass = try {
                extract(entry)
            } catch (e: Exception) {
                throw InspectionException(entry, "Failed to extract class", e)
            }

            try {
                handler.handle(entry, klass)
            } catch (e: Exception) {
                throw InspectionException(entry, "Inspector handler failed", e)
            }

            true
        } else {
            // False only means accept rejected the entry; failures throw rather than return false.
            false
        }
    }

    protected abstract fun extract(entry: ContainerEntry): SkeletonClass
}
