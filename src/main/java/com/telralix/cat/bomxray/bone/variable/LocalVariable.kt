/*
 * A variable whose symbol is supplied by the caller and which carries an index. Its toString
 * prints the inherited kind, which is always variable, along with type, name and index.
 */
package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.Type

@Node(labels=["Variable"])
class LocalVariable(
    override val symbol: BoneSymbol,
    type: Type,
    name: String,
    val index: Int,
): BoneVariable(type, name) {

    override fun toString(): String = ToStringBuilder.create(this)
        .add("kind", kind)
        .add("type", type)
        .add("name", name)
        .add("index", index)
        .build()
}
