package com.telralix.cat.bomxray.java.type

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.type.BooleanType
import com.telralix.cat.bomxray.skeleton.type.BoxableType
import com.telralix.cat.bomxray.skeleton.type.PrimitiveType
import com.telralix.cat.bomxray.skeleton.type.TypeSupport
import com.telralix.cat.bomxray.skeleton.type.TypeTags

/**
 * A singleton implementing the [BooleanType] for Java, including tags [TypeTags.PRIMITIVE],
 * [TypeTags.BOXABLE] and the custom [TypeTags.boxed] tag pointing to the implementation of the [boxType].
 */
@Node(labels = ["Type"])
object JavaBooleanType : TypeSupport("boolean"), JavaType, BooleanType, PrimitiveType, BoxableType {
    /**
     * JVM descriptor for boolean; array descriptors are built by prefixing it.
     */
    override val descriptor = "Z"

    @get:JsonIgnore
    override val boxType = JavaClassType.of("java/lang/Boolean")

    @get:JsonIgnore
    override val bits = 1

    /**
     * Runs on first access to this object, so the Boolean class type is tagged as boxing this
     * primitive only once this singleton is loaded.
     */
    init {
        boxType.tag(TypeTags.boxed(JavaBooleanType))
        JavaBooleanType.tag(TypeTags.PRIMITIVE)
        JavaBooleanType.tag(TypeTags.BOXABLE)
    }
}
