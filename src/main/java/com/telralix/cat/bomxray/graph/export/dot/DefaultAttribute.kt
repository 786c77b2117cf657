package com.telralix.cat.bomxray.graph.export.dot

/**
 * Standard Graphviz attributes, written in lower case, e.g. `fillcolor`.
 */
enum class DefaultAttribute : DotAttribute {
    ARROWHEAD, ARROWTAIL, DIR, FILLCOLOR, FONTSIZE, HEIGHT, ID, LABEL, PENWIDTH, SHAPE, STYLE, WIDTH, XLABEL;

    /**
     * Graphviz attribute names are lower case, so FILLCOLOR prints as fillcolor.
     */
    override fun toString(): String = name.lowercase()
}
