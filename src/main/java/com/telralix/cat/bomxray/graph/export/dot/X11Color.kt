package com.telralix.cat.bomxray.graph.export.dot

/**
 * X11 color names as Graphviz knows them, written in lower case.
 */
enum class X11Color {
    CADETBLUE, CYAN, DARKGOLDENROD1, DARKORANGE, GRAY, GRAY95, GREY, LIGHTGOLDENROD1, LIGHTGRAY, LIGHTPINK,
    LIGHTSKYBLUE, LIGHTSKYBLUE1, LIGHTSTEELBLUE, MEDIUMPURPLE1, MEDIUMPURPLE2, MEDIUMPURPLE3, ORANGE, ORANGE1,
    PALEGREEN, PALEVIOLETRED1, PINK, PLUM, TURQUOISE, TURQUOISE3;

    /**
     * Lower-casing gives the Graphviz color name, e.g. LIGHTSKYBLUE1 is written as lightskyblue1.
     */
    override fun toString(): String = name.lowercase()
}
