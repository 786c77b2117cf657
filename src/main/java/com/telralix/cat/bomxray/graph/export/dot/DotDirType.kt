package com.telralix.cat.bomxray.graph.export.dot

/**
 * Values of the Graphviz `dir` attribute.
 */
enum class DotDirType {
    FORWARD, BACK, NONE;

    /**
     * Lower case as Graphviz expects, e.g. dir=back.
     */
    override fun toString(): String = name.lowercase()
}
