/*
 * Picks a target label from labels, or defaultLabel, according to index, and reports that control
 * does not fall through.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node

@Node(labels = ["Statement"])
class SwitchStatement(
    val labels: Map<Int, BoneLabel>,
    val defaultLabel: BoneLabel,
    val index: BoneValue) : BoneStatement()
{
    /**
     * Only index is listed; the targets in labels and defaultLabel are BoneLabel objects, not
     * BoneValue operands, so they never appear here.
     */
    override val values: List<BoneValue> = listOf(index)

    override var fallsThrough: Boolean = false
        private set

    override fun toString() =
        ToStringBuilder.create(this::class)
            .add("labels", labels)
            .add("defaultLabel", defaultLabel)
            .add("index", index)
            .build()
}
