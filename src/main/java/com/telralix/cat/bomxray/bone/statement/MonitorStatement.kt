/*
 * Records whether a monitor is entered or exited on objectref, exposing that reference as its only
 * operand through values and always reporting that control falls through.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node

@Node(labels = ["Statement"])
class MonitorStatement(
    val kind: Kind,
    val objectref: BoneValue) : BoneStatement()
{
    /**
     * The monitored reference is the only operand.
     */
    override val values: List<BoneValue> = listOf(objectref)

    override val fallsThrough: Boolean = true

    override fun toString() =
        ToStringBuilder.create(this::class)
            .add("kind", kind)
            .add("objectref", objectref)
            .build()

    /**
     * Which monitor operation the statement performs.
     */
    enum class Kind {
        ENTER,
        EXIT
    }
}
