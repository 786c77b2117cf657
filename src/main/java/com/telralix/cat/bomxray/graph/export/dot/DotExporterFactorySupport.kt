package com.telralix.cat.bomxray.graph.export.dot

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.schema.EntityEntityIdResolver
import com.telralix.cat.bomxray.graph.schema.EntityIdResolver
import com.telralix.cat.bomxray.graph.schema.EntityLabelResolver
import com.telralix.cat.bomxray.graph.schema.Neo4JEntityLabelResolver
import java.util.function.BiFunction

/**
 * Base of the DOT exporter factories: subclasses give the attributes of each node and edge.
 */
abstract class DotExporterFactorySupport<N : Any, E : Any> {
    var idFactory: EntityIdResolver<N, E> = EntityEntityIdResolver()

    /**
     * Labels from the graph's schema; graphs without a schema need another resolver.
     */
    var labelFactory: EntityLabelResolver<N, E> = Neo4JEntityLabelResolver()

    /**
     * Given the graph and a node or edge, returns that entity's DOT attributes.
     */
    abstract var entityAttributeFactory: BiFunction<Graph<N, E>, Any, Map<DotAttribute, Any>>

    /**
     * An exporter using this factory's ids and entity attributes.
     */
    fun create(): DotExporter<N, E> = DotExporter<N, E>().also { exporter ->
        exporter.idFactory = idFactory
        // The property is read on each call, so replacing entityAttributeFactory later still
        // reaches this exporter; a null entity throws IllegalStateException.
        exporter.entityAttributeFactory = BiFunction { graph, entity -> entityAttributeFactory.apply(graph, checkNotNull(entity)) }
    }
}
