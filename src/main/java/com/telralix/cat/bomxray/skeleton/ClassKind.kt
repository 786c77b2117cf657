package com.telralix.cat.bomxray.skeleton

/**
 * Kind of a class, e.g. `class`, `interface`; the known kinds are in {@link ClassKinds}.
 */
data class ClassKind(val name: String) {
    /**
     * Prints the bare name, the text the serializer writes and ClassKinds.of reads.
     */
    override fun toString(): String = name
}
