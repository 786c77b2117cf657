package com.telralix.cat.bomxray.graph.index

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.GraphAttributes
import com.telralix.cat.bomxray.graph.GraphListenerAware
import com.telralix.cat.bomxray.graph.aspect

//
// Extensions
//

/**
 * An optional [LabelIndex] to help with quickly finding nodes and edges by their labels.
 *
 * To enable the usage of [labels], use the `var labels` property to set a [LabelIndex]  instance.
 */
var <N : Any, E : Any> Graph<N, E>.labels: LabelIndex<N, E>
    get() {
        // Throws ClassCastException if no index was ever set, because the null attribute is cast
        // to a non-null type.
        return GraphAttributes.of(this)[LabelIndex::class] as LabelIndex<N, E>
    }
    set(index) {
        val attrs = GraphAttributes.of(this)
        val listeners = aspect(this, GraphListenerAware::class)

        // Stored under the erased key type so a single slot serves any node and edge types.
        attrs[LabelIndex::class] = index as LabelIndex<Any, Any>
        val lnr = LabelIndexGraphListener<N, E>(index)

        // Without listener support the index is filled once from the current graph and won't track
        // later changes.
        when (listeners) {
            null -> {
                lnr.attached(this)
            }

            else -> {
                listeners.addListener(lnr)
            }
        }
    }
