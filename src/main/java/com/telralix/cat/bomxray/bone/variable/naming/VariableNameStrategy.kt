package com.telralix.cat.bomxray.bone.variable.naming

import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * Names the variables of a method; names must be deterministic and, thanks to the unique number,
 * distinct within the method.
 */
interface VariableNameStrategy {
    /**
     * Name of `this`, a parameter or a local variable in slot [index].
     */
    fun createLocalName(index: Int, type: Type, kind: BoneSymbol.Kind, unique: Int): String

    /**
     * Name of a temporary variable.
     */
    fun createTemporaryName(type: Type, unique: Int): String
}
