/*
 * Statement that stores value into arrayref at index. Its values list keeps the order arrayref,
 * index, value, and since fallsThrough is true, control continues to the next statement.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node

//
// ArrayStoreStatement
//

@Node(labels = [BoneStatement.LABEL])
class ArrayStoreStatement(
    val arrayref: BoneValue,
    val index: BoneValue,
    val value: BoneValue
): BoneStatement() {
    override val values = listOf(arrayref, index, value)
    override val fallsThrough = true
    override fun toString() = ToStringBuilder.create(this::class)
        .add("arrayref", arrayref)
        .add("index", index)
        .add("value", value)
        .build()
}
