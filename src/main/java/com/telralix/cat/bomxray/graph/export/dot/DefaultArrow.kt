/*
 * Fixed Graphviz arrowhead shapes, each printed as its bare shape name, never open and with no
 * side until modified through DotArrow.
 */
package com.telralix.cat.bomxray.graph.export.dot

enum class DefaultArrow(override val shape: String) : DotArrow {
    BOX("box"), CROW("crow"), CURVE("curve"), ICURVE("icurve"), DIAMOND("diamond"),
    DOT("dot"), INV("inv"), NONE("none"), NORMAL("normal"), TEE("tee"), VEE("vee");

    override val open: Boolean = false
    override val side: Nothing? = null
    override fun toString(): String = shape
}
