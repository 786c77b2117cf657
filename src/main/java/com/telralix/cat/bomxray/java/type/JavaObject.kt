/*
 * Singleton JavaClassType for java.lang.Object, named java.lang.Object with descriptor
 * Ljava/lang/Object;, tagged as ANY when the object initializes.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.type.AnyType
import com.telralix.cat.bomxray.skeleton.type.TypeTags

/**
 * Java-specific `java.lang.Object` [Type] implementation.
 */
@Node(labels = ["Type"])
object JavaObject : JavaClassType("java/lang/Object"), JavaType, AnyType {
    init {
        // tag type hierarchy
        this tag TypeTags.ANY
    }
}
