/*
 * Insertion-ordered set of tags attached as an entity attribute; tags with equal names are stored
 * once.
 */
package com.telralix.cat.bomxray.graph.tag

import com.telralix.cat.bomxray.graph.schema.EntityAttribute

import java.util.LinkedHashSet

class TagsAttribute: LinkedHashSet<Tag>(), EntityAttribute
