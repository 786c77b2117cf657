package com.telralix.cat.bomxray.java.skeleton

/**
 * Class file version, e.g. major 61 for Java 17.
 */
data class ClassVersion(val major: Int, val minor: Int) {
    /**
     * Prints major first, e.g. 61.0, though ASM packs minor in the high bits.
     */
    override fun toString(): String = "$major.$minor"
}
