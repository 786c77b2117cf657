package com.telralix.cat.bomxray.skeleton.type

import com.telralix.cat.bomxray.graph.tag.TaggableNode

/**
 * Base of types; types are equal when their names are equal, whatever their class.
 */
abstract class TypeSupport(identifier: String) : TaggableNode(), Type {
    override val name: String = identifier

    /**
     * Compares with any Type by name, so two classes named alike are equal; hashCode matches.
     */
    override fun equals(other: Any?): Boolean = this === other || (other is Type && other.name == name)

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name
}
