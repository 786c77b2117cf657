package com.telralix.cat.bomxray.skeleton.type

import com.telralix.cat.bomxray.graph.tag.Tag

object TypeTags {
    /**
     * Tags are built from plain strings, so tag names must stay unique.
     */
    val ANY = Tag.of("type:any")

    val UNIT = Tag.of("type:unit")

    /**
     * Stand-in types such as the generic class or array reference.
     */
    val CANARY = Tag.of("type:canary")

    val PRIMITIVE = Tag.of("type:primitive")

    val BOXABLE = Tag.of("type:boxable")

    /**
     * Also the prefix of the per-type tags built by boxed.
     */
    val BOXED = Tag.of("type:boxed")

    val APPROXIMATE = Tag.of("type:approximate")

    val THROWABLE = Tag.of("type:throwable")

    /**
     * Tag of a box class naming the type it boxes, e.g. `type:boxed:int`.
     */
    fun boxed(type: Type): Tag = Tag.of(BOXED, type.name)
}
