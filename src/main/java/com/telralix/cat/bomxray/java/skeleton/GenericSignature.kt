package com.telralix.cat.bomxray.java.skeleton

/**
 * Generic signature attribute of a class, field or method, e.g. `Ljava/util/List<Ljava/lang/String;>;`.
 */
data class GenericSignature(val signature: String) {
    /**
     * Prints the raw text; two signatures are equal only when spelled identically.
     */
    override fun toString(): String = signature
}
