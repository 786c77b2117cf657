package com.telralix.cat.bomxray.workspace.hierarchy

import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Orders tags by their text, so exported labels are the same on every run.
 */
class ClassHierarchyGraphDotExporterFactoryTagsInlinedSortedByClosure : Comparator<Tag> {
    override fun compare(a: Tag, b: Tag): Int = a.toString().compareTo(b.toString())
}
