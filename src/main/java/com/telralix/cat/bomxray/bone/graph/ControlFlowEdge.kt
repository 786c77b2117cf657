package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.tag.Taggable

/**
 * Marks edges that carry control flow ([Control], [Throws]).
 */
interface ControlFlowEdge : EdgeEntity, Taggable
