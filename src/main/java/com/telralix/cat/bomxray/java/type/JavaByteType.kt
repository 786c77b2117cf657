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
 * A singleton implementing the [SignedIntegralType] for Java, including tags [TypeTags.PRIMITIVE],
 * [TypeTags.BOXABLE] and the custom [TypeTags.boxed] tag pointing to the implementation of the [boxType].
 */
@Node(labels = ["Type"])
object JavaByteType : TypeSupport("byte"), JavaType, PrimitiveType, BoxableType, SignedIntegralType {
    /**
     * JVM descriptor for byte; array descriptors are built by prefixing it.
     */
    override val descriptor = "B"

    @get:JsonIgnore
    override val boxType = JavaClassType.of("java/lang/Byte")

    @get:JsonIgnore
    override val bits = 8

    /**
     * Runs on first access to this object, so the Byte class type is tagged as boxing this
     * primitive only once this singleton is loaded.
     */
    init {
        boxType.tag(TypeTags.boxed(JavaByteType))
        JavaByteType.tag(TypeTags.PRIMITIVE)
        JavaByteType.tag(TypeTags.BOXABLE)
    }
}
