/*
 * Tags for call-graph data, grouped under the cg prefix.
 */
package com.telralix.cat.bomxray.callflow

import com.telralix.cat.bomxray.graph.tag.Tag

object CallGraphTags {
    val PREFIX = Tag.of("cg")

    val ENTRY_POINT = Tag.of(PREFIX, "entry-point")
}
