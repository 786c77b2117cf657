/*
 * Holds the fixed class kinds as shared constants and looks a kind up by its exact name, as
 * ClassKindDeserializer does.
 */
package com.telralix.cat.bomxray.skeleton

object ClassKinds {
    @JvmField
    val CLASS_KIND = ClassKind("class")

    @JvmField
    val INTERFACE_KIND = ClassKind("interface")

    @JvmField
    val ANNOTATION_KIND = ClassKind("annotation")

    @JvmField
    val ENUM_KIND = ClassKind("enum")

    @JvmField
    val RECORD_KIND = ClassKind("record")

    /**
     * Kind of a phantom class referenced only by name.
     */
    @JvmField
    val UNKNOWN_KIND = ClassKind("unknown")

    /**
     * A kind left out of this list cannot be read back by name.
     */
    val values: List<ClassKind> = listOf(CLASS_KIND, INTERFACE_KIND, ANNOTATION_KIND, ENUM_KIND, RECORD_KIND, UNKNOWN_KIND)

    /**
     * Matching is exact and case-sensitive, e.g. "Interface" throws IllegalArgumentException.
     */
    fun of(name: String): ClassKind = values.find { it.name == name } ?: throw IllegalArgumentException("Unknown class kind: $name")
}
