/*
 * Graph node contract for types: a named, taggable NodeEntity whose node label is Type.
 */
package com.telralix.cat.bomxray.skeleton.type

import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.Taggable

interface Type : NodeEntity, Taggable {
    val name : String

    companion object {
        const val LABEL = "Type"
    }
}
