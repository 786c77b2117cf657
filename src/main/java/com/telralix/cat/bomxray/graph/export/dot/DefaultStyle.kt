/*
 * Named Graphviz style values, each printed as its style name, that can be paired into one
 * comma-separated style.
 */
package com.telralix.cat.bomxray.graph.export.dot

enum class DefaultStyle(override val stylename: String) : DotStyle {
    DASHED("dashed"), DOTTED("dotted"), SOLID("solid"), INVIS("invis"), BOLD("bold"),
    TAPERED("tapered"), FILLED("filled"), STRIPED("striped"), WEDGED("wedged"),
    DIAGONALS("diagonals"), ROUNDED("rounded"), RADIAL("radial");

    /**
     * Pairing needs no state, so the result is a new anonymous style, for example DASHED and BOLD
     * prints "dashed,bold".
     */
    infix fun and(style: DotStyle): DotStyle {
        val that = this
        return object : DotStyle {
            override val stylename: String = "${that.stylename},${style.stylename}"

            override fun toString(): String = stylename
        }
    }

    override fun toString(): String = stylename
}
