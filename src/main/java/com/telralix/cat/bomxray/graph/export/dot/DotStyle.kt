package com.telralix.cat.bomxray.graph.export.dot

/**
 * A Graphviz style value such as `dashed`.
 */
interface DotStyle {
    /**
     * The exact text Graphviz reads as this style's value.
     */
    val stylename: String
}
