package com.telralix.cat.bomxray.graph.tag

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telralix.cat.bomxray.graph.schema.EntityAttribute
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Base of taggable nodes, holding the attribute map.
 */
abstract class TaggableNode : NodeEntity, Taggable {
  /**
   * Kept out of Jackson output, so tags stored in this map are not serialized with the node.
   */
  @get:JsonIgnore
  override val attributes: MutableMap<String, EntityAttribute> = mutableMapOf()
}
