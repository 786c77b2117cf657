/*
 * Builds a Guava network-backed MutableGraph from the builder's flags. When level is not OFF, a
 * logging listener is attached, whose describer depends on whether a schema is set. Schema and
 * type index are then stored as graph properties.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.NetworkBuilder
import com.telralix.cat.bomxray.common.log.Level
import com.telralix.cat.bomxray.graph.guava.MutableNetworkGraph
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.index.types as graphTypes
import com.telralix.cat.bomxray.graph.internal.CypherishGraphDescriber
import com.telralix.cat.bomxray.graph.internal.LoggingGraphListener
import com.telralix.cat.bomxray.graph.internal.StandardGraphDescriber
import com.telralix.cat.bomxray.graph.schema.Schema
import com.telralix.cat.bomxray.graph.schema.schema as graphSchema

class MutableGraphBuilder<N : Any, E : Any> {
  var level = Level.OFF
  var directed = true
  var allowSelfLoops = false
  var allowParallelEdges = false
  var schema: Schema<N, E>? = null
  var types: TypeIndex<N, E>? = null

  fun build(): MutableGraph<N, E> {
    val networkBuilder = when (directed) {
      true -> NetworkBuilder.directed()
      else -> NetworkBuilder.undirected()
    }

    val network = networkBuilder
        .allowsSelfLoops(allowSelfLoops)
        .allowsParallelEdges(allowParallelEdges)
        .build<N, E>()

    return MutableNetworkGraph(network).apply {
      // configure logging
      when (level) {
        Level.OFF -> {
        }

        else -> {
          // A schema allows the Cypher-like describer; without one, the standard describer is
          // used.
          val describer = when (schema) {
            null -> StandardGraphDescriber<N, E>(directed)
            else -> CypherishGraphDescriber(directed, schema!!)
          }
          aspect<GraphListenerAware<N, E>>().addListener(
              LoggingGraphListener(describer, Graph.log, level))
        }
      }

      // add properties
      schema?.let { graphSchema = it }
      // Each property is assigned only when it was set, leaving the graph's default otherwise.
      types?.let { graphTypes = it }
    }
  }
}
