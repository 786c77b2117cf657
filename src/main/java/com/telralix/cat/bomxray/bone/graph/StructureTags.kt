package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Tags describing the structure of classes and bones.
 */
object StructureTags {
    val PREFIX = Tag.of("st")

    /**
     * A nested class, e.g. `Outer$Inner`.
     */
    val NESTED = Tag.of(PREFIX, "nested")

    /**
     * An anonymous class, e.g. `Outer$1`.
     */
    val ANONYMOUS = Tag.of(PREFIX, "anonymous")
}
