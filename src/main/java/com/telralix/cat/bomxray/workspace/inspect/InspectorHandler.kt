/*
 * Receives each class an inspector builds, with the entry it came from.
 */
package com.telralix.cat.bomxray.workspace.inspect

import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.container.ContainerEntry

fun interface InspectorHandler {
    fun handle(entry: ContainerEntry, klass: SkeletonClass)
}
