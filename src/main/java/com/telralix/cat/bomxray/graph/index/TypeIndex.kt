package com.telralix.cat.bomxray.graph.index

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.GraphAttributes
import com.telralix.cat.bomxray.graph.GraphListenerAware
import com.telralix.cat.bomxray.graph.aspectOrNull

/**
 * Stored per graph in its attributes keyed by the TypeIndex class; reading before any index is set
 * fails the cast.
 */
var <N, E> Graph<N, E>.types: TypeIndex<N, E>
    @Suppress("UNCHECKED_CAST")
    get() = GraphAttributes.of(this)[TypeIndex::class] as TypeIndex<N, E>
    set(index) {
        val attributes = GraphAttributes.of(this)
        val listeners = aspectOrNull<GraphListenerAware>()
        // The index is stored before the listener is wired, so it is readable while attachment
        // runs.
        attributes[TypeIndex::class] = index

        val listener = TypeIndexGraphListener(index)

        // Without listener support the index is attached to the graph directly
        if (listeners == null) {
            listener.attached(this)
        } else {
            listeners.addListener(listener)
        }
    }
