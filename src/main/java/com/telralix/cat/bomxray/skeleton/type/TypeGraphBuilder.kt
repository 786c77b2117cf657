/*
 * Records type relations into a graph supplied by the caller. Each relation method creates a new
 * edge object. When that relation's include flag is true, it also makes sure both types are nodes
 * and adds the edge from type to comparable. The flags are plain public vars, so they must be set
 * before the calls they should affect, and turning one off later removes no edges. Alongside the
 * graph, add keeps its own set of types and a multimap from each type to its comparables, and
 * build hands back the graph itself.
 */
package com.telralix.cat.bomxray.skeleton.type

import com.google.common.collect.HashMultimap
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.maybeAddEdgeOfType
import com.telralix.cat.bomxray.graph.maybeAddNode
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import mu.KotlinLogging

/**
 * Build a graph of types with the various comparisons between them.
 *
 * [build] to acquire the resulting graph.
 */
class TypeGraphBuilder
constructor(
    graph: MutableGraph<Type,EdgeEntity>
)
{
    // Holds the caller's graph instance; every method writes into that instance, not into a copy.
    private var graph = graph

    /**
     * Set of types.
     */
    private val types: MutableSet<Type> = mutableSetOf()

    /**
     * Map of type to reachable types through comparison.
     */
    private val compatibility: HashMultimap<Type,Type> = HashMultimap.create()

    //
    // Toggle comparison types.
    //

    var includeCompatible = true

    var includeExtends = true

    var includeWiden = true

    var includeNarrow = true

    var includeBox = true

    var includeUnbox = true

    //
    // Node
    //

    fun compatible(type: Type): Type {
        // Adds a node without any edge; unlike add, it never puts the type into types, even when
        // the graph accepts it as new.
        graph.maybeAddNode(type)
        return type
    }

    //
    // Edge
    //

    private fun add(type: Type,
                    comparable: Type)
    {
        // Depending on which way the comparison is being invoked, may need to bind the specified type to graph.
        if (graph.maybeAddNode(type)) { types.add(type) }
        // An endpoint enters types only when maybeAddNode returns true, while compatibility gets
        // the pair on every call; being a HashMultimap, it keeps a repeated pair only once.
        if (graph.maybeAddNode(comparable)) { types.add(comparable) }
        compatibility.put(type, comparable)
    }

    fun compatible(type: Type, comparable: Type): Compatible {
        // The edge object is created even when includeCompatible is false, and the caller then
        // gets an edge that was never added to the graph; the other relation methods below follow
        // the same pattern.
        return Compatible().also {
            if (includeCompatible) {
                log.trace { "Add compatible: $type -> $comparable" }
                add(type, comparable)
                graph.maybeAddEdgeOfType(type, comparable, it)
            }
        }
    }

    fun extends_(type: Type, comparable: Type): Extends {
        return Extends().also {
            if (includeExtends) {
                log.trace { "Add extends: $type -> $comparable" }
                add(type, comparable)
                graph.maybeAddEdgeOfType(type, comparable, it)
            }
        }
    }

    fun widen(type: Type, comparable: Type): Widen {
        return Widen().also {
            if (includeWiden) {
                log.trace { "Add widen: $type -> $comparable" }
                add(type, comparable)
                graph.maybeAddEdgeOfType(type, comparable, it)
            }
        }
    }

    fun narrow(type: Type, comparable: Type): Narrow {
        return Narrow().also {
            if (includeNarrow) {
                log.trace { "Add narrow: $type -> $comparable" }
                add(type, comparable)
                graph.maybeAddEdgeOfType(type, comparable, it)
            }
        }
    }

    fun box(type: Type, comparable: Type): Box {
        return Box().also {
            if (includeBox) {
                log.trace { "Add box: $type -> $comparable" }
                add(type, comparable)
                graph.maybeAddEdgeOfType(type, comparable, it)
            }
        }
    }

    fun unbox(type: Type, comparable: Type): Unbox {
        return Unbox().also {
            if (includeUnbox) {
                log.trace { "Add unbox: $type -> $comparable" }
                add(type, comparable)
                graph.maybeAddEdgeOfType(type, comparable, it)
            }
        }
    }

    //
    // Build
    //

    fun build(): Graph<Type,EdgeEntity> {
        // Returns the same mutable graph passed to the constructor, so relation calls made
        // afterwards still change it.
        return graph
    }

    //
    // Support
    //

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
