package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Control-flow tags; all share the "cf" prefix, which is how control flow is told apart.
 * Must not refer to labels: the sentinel labels use [PREFIX] while they are initialised.
 */
object ControlTags {
    /**
     * Every tag below is built from this prefix, so changing it renames all control-flow tags.
     */
    val PREFIX = Tag.of("cf")

    val ENTRY = Tag.of(PREFIX, "entry")
    val EXIT = Tag.of(PREFIX, "exit")
    val HEAD = Tag.of(PREFIX, "head")
    val TAIL = Tag.of(PREFIX, "tail")
    val CONDITION = Tag.of(PREFIX, "condition")
    val BRANCH = Tag.of(PREFIX, "branch")
    val FALLTHROUGH = Tag.of(PREFIX, "fallthrough")
    val CALL = Tag.of(PREFIX, "call")
    val DEAD_END = Tag.of(PREFIX, "dead-end")
    val UNREACHABLE = Tag.of(PREFIX, "unreachable")

    /**
     * Loop tags carry the same cf prefix, so they are treated as control flow too.
     */
    val LOOP_HEAD = Tag.of(PREFIX, "loop-head")
    val LOOP_MEMBER = Tag.of(PREFIX, "loop-member")
    val LOOP_TAIL = Tag.of(PREFIX, "loop-tail")
    val LOOP_BACKEDGE = Tag.of(PREFIX, "loop-backedge")
    val LOOP_REENTRY = Tag.of(PREFIX, "loop-reentry")
    val LOOP_IRREDUCIBLE = Tag.of(PREFIX, "loop-irreducible")
}
