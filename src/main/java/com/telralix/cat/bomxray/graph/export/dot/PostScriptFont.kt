package com.telralix.cat.bomxray.graph.export.dot

/**
 * The standard PostScript font faces Graphviz knows.
 */
enum class PostScriptFont(val face: String) {
    COURIER("Courier");

    /**
     * Writes the face name, e.g. Courier, not the constant name COURIER.
     */
    override fun toString(): String = face
}
