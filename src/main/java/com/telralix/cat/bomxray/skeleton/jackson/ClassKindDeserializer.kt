package com.telralix.cat.bomxray.skeleton.jackson

import com.telralix.cat.bomxray.jackson.SimpleStringDeserializer
import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.ClassKinds

/**
 * Reads a class kind name back into one of the {@link ClassKinds}.
 */
class ClassKindDeserializer : SimpleStringDeserializer<ClassKind>(ClassKind::class.java) {
    /**
     * Returns the shared constants, so unknown names fail rather than creating new kinds.
     */
    override fun valueOf(text: String): ClassKind = ClassKinds.of(text)
}
