package com.telralix.cat.bomxray.java.type

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.type.BoxableType
import com.telralix.cat.bomxray.skeleton.type.CharacterType
import com.telralix.cat.bomxray.skeleton.type.PrimitiveType
import com.telralix.cat.bomxray.skeleton.type.TypeSupport
import com.telralix.cat.bomxray.skeleton.type.TypeTags

/**
 * A singleton implementing the [CharacterType] for Java, including tags [TypeTags.PRIMITIVE],
 * [TypeTags.BOXABLE] and the custom [TypeTags.boxed] tag pointing to the implementation of the [boxType].
 */
@Node(labels = ["Type"])
object JavaCharType : TypeSupport("char"), JavaType, CharacterType, PrimitiveType, BoxableType {
    /**
     * JVM descriptor for char; array descriptors are built by prefixing it.
     */
    override val descriptor = "C"

    @get:JsonIgnore
    override val boxType = JavaClassType.of("java/lang/Character")

    @get:JsonIgnore
    override val bits = 16

    /**
     * Runs on first access to this object, so the Character class type is tagged as boxing this
     * primitive only once this singleton is loaded.
     */
    init {
        boxType.tag(TypeTags.boxed(JavaCharType))
        JavaCharType.tag(TypeTags.PRIMITIVE)
        JavaCharType.tag(TypeTags.BOXABLE)
    }
}
