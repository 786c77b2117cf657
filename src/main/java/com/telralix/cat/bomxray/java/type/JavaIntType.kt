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
 * Java [SignedIntegralType] with `bits` = 32.
 */
@Node(labels = ["Type"])
object JavaIntType : TypeSupport("int"), JavaType, PrimitiveType, BoxableType, SignedIntegralType {
    override val descriptor = "I"

    /**
     * JavaClassType.of yields name java.lang.Integer and descriptor Ljava/lang/Integer; from this
     * internal name.
     */
    @get:JsonIgnore
    override val boxType: JavaClassType =
        JavaClassType.of("java/lang/Integer")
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
