package com.telralix.cat.bomxray.graph.export.graphml

/**
 * Orders key declarations by key, so the output is the same on every run.
 */
class GraphMLExporterWriteKeysInlinedSortedByClosure : Comparator<GraphMLPropertyMetadata.Schema> {
    /**
     * Compares the possibly renamed key, so version sorts before version_0.
     */
    override fun compare(a: GraphMLPropertyMetadata.Schema, b: GraphMLPropertyMetadata.Schema) = compareValues(a.key, b.key)
}
