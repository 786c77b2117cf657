package com.telralix.cat.bomxray.skeleton.graph

import com.telralix.cat.bomxray.graph.tag.TaggableNode

/**
 * Base of every skeleton and bone graph node; taggable, equality left to subclasses.
 */
abstract class SkeletonNode : TaggableNode()
