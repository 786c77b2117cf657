package com.telralix.cat.bomxray.workspace.hierarchy

import com.telralix.cat.bomxray.bone.graph.CallGraphDotExporterFactoryTagsInlinedSortedByClosure

/**
 * Orders tags by their text, so exported labels are the same on every run; the call graph export
 * sorts its tags the same way.
 */
typealias ClassHierarchyGraphDotExporterFactoryTagsInlinedSortedByClosure = CallGraphDotExporterFactoryTagsInlinedSortedByClosure
