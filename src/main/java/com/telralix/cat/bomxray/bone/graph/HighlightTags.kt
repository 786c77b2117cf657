package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Tags that only change how an entity is drawn.
 */
object HighlightTags {
    /**
     * A prefix of its own keeps drawing hints apart from cf, df and st tags.
     */
    val PREFIX = Tag.of("hl")

    /** Draws the node larger. */
    val BIG = Tag.of(PREFIX, "big")
}
