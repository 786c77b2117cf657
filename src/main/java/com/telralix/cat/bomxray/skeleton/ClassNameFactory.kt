package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.type.ClassType

/**
 * Creates {@link ClassName}s from a descriptor, an internal name or a class type.
 */
interface ClassNameFactory {
    /**
     * Accepts both forms, e.g. Ljava/util/List; and java/util/List.
     */
    fun create(descriptorOrInternalName: String): ClassName

    fun create(type: ClassType): ClassName
}
