package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * A Java type, known by its JVM descriptor, e.g. `I`, `Ljava/lang/String;`, `[[I`, `(I)V`.
 */
interface JavaType : Type {
    val descriptor: String
}

/**
 * Narrows a skeleton [Type] to the [JavaType] it is in this model.
 */
val Type.java: JavaType
    get() = this as JavaType
