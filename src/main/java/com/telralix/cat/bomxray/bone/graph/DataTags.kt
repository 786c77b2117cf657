package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Data-flow tags; all share the "df" prefix, which is how data flow is told apart.
 */
object DataTags {
    /**
     * Every tag below is built from this prefix; it is what separates data flow from cf tags.
     */
    val PREFIX = Tag.of("df")

    val ARG = Tag.of(PREFIX, "arg")
    /**
     * Same name as ControlTags.CALL, but under df, so the two tags never compare equal.
     */
    val CALL = Tag.of(PREFIX, "call")
    val CALL_RECEIVER = Tag.of(PREFIX, "call-receiver")
    val CALL_TARGET = Tag.of(PREFIX, "call-target")
    val DEFINES = Tag.of(PREFIX, "defines")
    val USES = Tag.of(PREFIX, "uses")
    /**
     * ENTRY and EXIT also exist in ControlTags; only the prefix keeps them apart.
     */
    val ENTRY = Tag.of(PREFIX, "entry")
    val EXIT = Tag.of(PREFIX, "exit")
    val INTER_ARG = Tag.of(PREFIX, "inter-arg")
    val INTER_RETURN = Tag.of(PREFIX, "inter-return")
    val MERGE = Tag.of(PREFIX, "merge")
    val MERGE_SOURCE = Tag.of(PREFIX, "merge-source")
    val MERGE_TARGET = Tag.of(PREFIX, "merge-target")
    val METHOD_PARAM = Tag.of(PREFIX, "method-param")
    val METHOD_RETURN = Tag.of(PREFIX, "method-return")
    val READ = Tag.of(PREFIX, "read")
    val WRITE = Tag.of(PREFIX, "write")
    val RETURN = Tag.of(PREFIX, "return")

    /** [DEFINES] carrying the number of the def-use web. */
    fun defines(web: Int): Tag = Tag.of(DEFINES, web)

    /** [USES] carrying the number of the def-use web. */
    fun uses(web: Int): Tag = Tag.of(USES, web)
}
