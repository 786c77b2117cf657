/*
 * Describes the Java primitive float as a singleton: a 32-bit floating-point type with single
 * precision, descriptor F and box type java.lang.Float. Object initialization runs the boxType
 * initializer, which tags the box, before the init block tags the object itself.
 */
package com.telralix.cat.bomxray.java.type

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.type.BoxableType
import com.telralix.cat.bomxray.skeleton.type.FloatingPointType
import com.telralix.cat.bomxray.skeleton.type.PrimitiveType
import com.telralix.cat.bomxray.skeleton.type.TypeSupport
import com.telralix.cat.bomxray.skeleton.type.TypeTags

/**
 * Java [FloatingPointType] with [Precision.SINGLE].
 */
@Node(labels = ["Type"])
object JavaFloatType : TypeSupport("float"), JavaType, PrimitiveType, BoxableType, FloatingPointType {
    override val descriptor = "F"

    @get:JsonIgnore
    override val precision = FloatingPointType.Precision.SINGLE

    /**
     * JavaClassType turns the internal name into name java.lang.Float and descriptor
     * Ljava/lang/Float;.
     */
    @get:JsonIgnore
    override val boxType: JavaClassType =
        JavaClassType.of("java/lang/Float")
            .also { box ->
                // tag type hierarchy
                box tag TypeTags.boxed(this)
            }

    @get:JsonIgnore
    override val bits = 32

    init {
        // tag type hierarchy
        this tag TypeTags.PRIMITIVE
        this tag TypeTags.BOXABLE
    }
}
