/*
 * Describes the Java primitive long as a singleton: a 64-bit signed integral type with JVM
 * descriptor J and box type java.lang.Long. The boxType initializer tags the box before the init
 * block tags this object as primitive and boxable.
 */
package com.telralix.cat.bomxray.java.type

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.type.BoxableType
import com.telralix.cat.bomxray.skeleton.type.PrimitiveType
import com.telralix.cat.bomxray.skeleton.type.SignedIntegralType
import com.telralix.cat.bomxray.skeleton.type.TypeSupport
import com.telralix.cat.bomxray.skeleton.type.TypeTags

/**
 * Java [SignedIntegralType] with `bits` = 64.
 */
@Node(labels = ["Type"])
object JavaLongType : TypeSupport("long"), JavaType, PrimitiveType, BoxableType, SignedIntegralType {
    override val descriptor = "J"

    /**
     * Builds a new JavaClassType named java.lang.Long with descriptor Ljava/lang/Long;.
     */
    @get:JsonIgnore
    override val boxType: JavaClassType =
        JavaClassType.of("java/lang/Long")
            .also { box ->
                // tag type hierarchy
                box tag TypeTags.boxed(this)
            }

    @get:JsonIgnore
    override val bits = 64

    init {
        // tag type hierarchy
        this tag TypeTags.PRIMITIVE
        this tag TypeTags.BOXABLE
    }
}
