/*
 * Abstract base for named variables. Every subclass must supply its own symbol, and each instance
 * is a BoneValue whose kind is fixed to variable.
 */
package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.Type

@Node(labels=["Variable"])
abstract class BoneVariable protected constructor(
    type: Type,
    val name: String,
): BoneValue(BoneValue.Kind.variable, type) {
    abstract val symbol: BoneSymbol

    companion object {
        const val LABEL="Variable"
    }
}
