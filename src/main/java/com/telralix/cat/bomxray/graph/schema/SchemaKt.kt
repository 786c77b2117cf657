/*
 * Adds a DSL entry point that runs a configuration block on a fresh SchemaBuilder. It also adds a
 * schema property on Graph, kept in the graph's attributes under the Schema class key.
 */
package com.telralix.cat.bomxray.graph.schema

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.GraphAttributes
import com.telralix.cat.bomxray.graph.GraphValidatorAware
import com.telralix.cat.bomxray.graph.aspectOrNull

fun <N : Any, E : Any> Schema.Companion.create(configure: SchemaBuilder<N, E>.() -> Unit): Schema<N, E> {
    val builder = SchemaBuilder<N, E>()
    configure(builder)
    return builder.build()
}

var <N : Any, E : Any> Graph<N, E>.schema: Schema<N, E>
    get() = GraphAttributes.of(this)[Schema::class] as Schema<N, E>
    set(schema) {
        val attributes = GraphAttributes.of(this)
        // If the graph has a validator aspect, setting the schema also registers a
        // SchemaGraphValidator; otherwise only the attribute is stored.
        val validators = aspectOrNull<GraphValidatorAware<N, E>>()

        attributes[Schema::class] = schema
        validators?.addValidator(SchemaGraphValidator(schema))
    }
