/*
 * Hands each label except the exit sentinel, with its block successors ordered by index, to the
 * route callback.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel

internal class BonesPrinterRenderRoutingClosure1x1(
    private val bones: Bones,
    private val route: (BoneLabel, Set<BoneLabel>) -> Unit
) : () -> Unit {

    override fun invoke() {
        bones.labels.minus(SentinelLabel.EXIT_LABEL).forEach { label ->
            val labels = bones.blockSuccessors[label]
            val sorted = labels.sortedBy { it.index }
            // Kotlin's toSet keeps iteration order, so the sorted order reaches the route
            // callback.
            val set = sorted.toSet()
            route(label, set)
        }
    }
}
