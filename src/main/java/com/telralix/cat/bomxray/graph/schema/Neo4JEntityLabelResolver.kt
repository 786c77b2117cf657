package com.telralix.cat.bomxray.graph.schema

import com.telralix.cat.bomxray.graph.Graph

/**
 * Neo4j style labels from the graph's schema, e.g. ":Class:Type".
 */
class Neo4JEntityLabelResolver<N : Any, E : Any> : EntityLabelResolver<N, E> {
    /**
     * Every label gets a leading colon, e.g. [Class, Type] gives :Class:Type.
     */
    override fun labelOf(graph: Graph<N, E>, entity: Any): String =
        graph.schema.metadataOf(entity).labels.joinToString(":", ":")
}
