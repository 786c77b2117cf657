package com.telralix.cat.bomxray.skeleton.jackson

import com.telralix.cat.bomxray.jackson.SimpleStringSerializer
import com.telralix.cat.bomxray.skeleton.ClassKind

/**
 * Writes a class kind as its name, e.g. `"interface"`.
 */
class ClassKindSerializer : SimpleStringSerializer<ClassKind>(ClassKind::class.java) {
    /**
     * Must stay the text ClassKinds.of accepts, or reading back fails.
     */
    override fun stringOf(value: ClassKind): String = value.name
}
