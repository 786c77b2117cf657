/*
 * Models the Java primitive short as one shared 16-bit signed integral type with JVM descriptor
 * "S" and box class java/lang/Short. On creation it tags itself primitive and boxable, and tags
 * the box class as the boxed form of short.
 */
package com.telralix.cat.bomxray.java.type

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.type.BoxableType
import com.telralix.cat.bomxray.skeleton.type.PrimitiveType
import com.telralix.cat.bomxray.skeleton.type.SignedIntegralType
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.skeleton.type.TypeSupport
import com.telralix.cat.bomxray.skeleton.type.TypeTags

@Node(labels = ["Type"])
object JavaShortType : TypeSupport("short"), JavaType, PrimitiveType, BoxableType, SignedIntegralType {
    override val descriptor = "S"

    @get:JsonIgnore
    override val boxType: JavaClassType = JavaClassType.of("java/lang/Short").also { it.tag(TypeTags.boxed(this)) }

    @get:JsonIgnore
    override val bits = 16

    init {
        tag<Type>(TypeTags.PRIMITIVE)
        tag<Type>(TypeTags.BOXABLE)
    }
}
