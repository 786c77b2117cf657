/*
 * Node shapes whose toString gives the lower-case Graphviz name, e.g. `box`.
 */
package com.telralix.cat.bomxray.graph.export.dot

/**
 * Graphviz node shapes.
 */
enum class PolygonShape {
    BOX, NOTE, OVAL;

    override fun toString(): String = name.lowercase()
}
