/*
 * A temporary variable identified by a unique number. Its toString reports that number together
 * with kind, type and name.
 */
package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.Type

@Node(labels=["Variable"])
class TemporaryVariable(
    type: Type,
    val unique: Int,
    name: String,
): BoneVariable(type, name) {

    /**
     * The symbol has kind TEMP and uses only the name and type. Two temporaries with equal name
     * and type therefore get equal symbols, whatever their unique values.
     */
    override val symbol = BoneSymbol(BoneSymbol.Kind.TEMP, name, type)

    override fun toString(): String = ToStringBuilder.create(this)
        .add("kind", kind)
        .add("type", type)
        .add("name", name)
        .add("unique", unique)
        .build()
}
