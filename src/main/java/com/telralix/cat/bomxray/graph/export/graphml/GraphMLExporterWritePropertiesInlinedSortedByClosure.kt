package com.telralix.cat.bomxray.graph.export.graphml

import com.telralix.cat.bomxray.graph.schema.PropertyMetadata

/**
 * Orders properties by name, so the output is the same on every run.
 */
class GraphMLExporterWritePropertiesInlinedSortedByClosure : Comparator<PropertyMetadata> {
    /**
     * Names compare as plain strings, case-sensitive: "Zeta" sorts before "alpha".
     */
    override fun compare(a: PropertyMetadata, b: PropertyMetadata) = compareValues(a.name, b.name)
}
