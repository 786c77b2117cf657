package com.telralix.cat.bomxray.graph.tag

import com.telralix.cat.bomxray.graph.schema.Entity

/**
 * An entity that can carry [Tag]s; they are kept as a [TagsAttribute] in its attributes.
 */
interface Taggable : Entity
