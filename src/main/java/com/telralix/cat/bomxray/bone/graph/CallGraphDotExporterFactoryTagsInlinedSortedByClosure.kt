package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Orders tags by their text, so the rendered tag list is stable between runs.
 */
class CallGraphDotExporterFactoryTagsInlinedSortedByClosure : Comparator<Tag> {
    /**
     * Compares text only, so two distinct tags with equal text count as equal here.
     */
    override fun compare(a: Tag, b: Tag) = compareValues(a.toString(), b.toString())
}
