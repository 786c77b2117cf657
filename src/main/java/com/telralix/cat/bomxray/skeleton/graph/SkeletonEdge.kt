package com.telralix.cat.bomxray.skeleton.graph

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.EntityAttribute
import com.telralix.cat.bomxray.graph.tag.Taggable

/**
 * Base of every skeleton and bone graph edge; taggable, identity equality so parallel edges stay
 * distinct.
 */
abstract class SkeletonEdge : EdgeEntity, Taggable {
    /**
     * Tag attributes are left out of JSON output; each edge starts with its own empty map.
     */
    @get:JsonIgnore
    override val attributes: MutableMap<String, EntityAttribute> = mutableMapOf()

    override fun toString(): String = javaClass.simpleName
}
