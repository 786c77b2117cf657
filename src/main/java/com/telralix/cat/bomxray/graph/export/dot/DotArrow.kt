/*
 * Describes a DOT arrowhead as a shape, an open flag and an optional side, and prints it as
 * Graphviz arrow syntax. The modifier methods never change the receiver; they return a copy
 * through rebase. The and method concatenates two printed arrows into one multi-shape arrow.
 */
package com.telralix.cat.bomxray.graph.export.dot

interface DotArrow {

    enum class ArrowSide(var token: String) {
        RIGHT("r"),
        LEFT("l")
    }

    val shape: String
    val open: Boolean
    val side: ArrowSide?

    fun open(): DotArrow = rebase(this, open = true)
    fun side(side: ArrowSide): DotArrow = rebase(this, side = side)
    fun right(): DotArrow = side(ArrowSide.RIGHT)
    fun left(): DotArrow = side(ArrowSide.LEFT)

    /**
     * The combined arrow reports not open and no side because any modifiers are already in each
     * part's printed text, for example BOX and DOT.open() prints "boxodot".
     */
    infix fun and(arrow: DotArrow): DotArrow {
        val that = this
        return object : DotArrow {

            override fun toString(): String = shape
            override val shape: String = "$that$arrow"
            override val open: Boolean = false
            override val side: Nothing? = null
        }
    }

    // Copy of base with any given non-null values replacing its own
    private fun rebase(base: DotArrow, shape: String? = null, open: Boolean? = null, side: ArrowSide? = null) = object : DotArrow {
        override fun toString(): String = "${if (this.open) "o" else ""}${this.side?.token ?: ""}${this.shape}"
        override val shape: String = shape ?: base.shape
        override val open: Boolean = open ?: base.open
        override val side: ArrowSide? = side ?: base.side
    }
}
