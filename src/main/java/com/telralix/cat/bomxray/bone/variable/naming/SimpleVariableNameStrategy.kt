/*
 * Names variables by a kind letter and the unique number only, ignoring slot index and type. THIS
 * becomes this, and the other kinds become p, v or t followed by the number. A temporary always
 * gets t plus the number, the same as a local of kind TEMP.
 */
package com.telralix.cat.bomxray.bone.variable.naming

import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * Names by kind and number only: `this`, `p3`, `v5`, `t7`.
 */
class SimpleVariableNameStrategy private constructor() : VariableNameStrategy {

    override fun createLocalName(index: Int, type: Type, kind: BoneSymbol.Kind, unique: Int) =
        when (kind) {
            BoneSymbol.Kind.THIS -> "this"
            BoneSymbol.Kind.PARAM -> "p$unique"
            BoneSymbol.Kind.LOCAL -> "v$unique"
            BoneSymbol.Kind.TEMP -> "t$unique"
        }

    override fun createTemporaryName(type: Type, unique: Int) = "t$unique"

    class Builder {
        fun build() = SimpleVariableNameStrategy()
    }
}
