/*
 * Models Java void as a boxable unit type with descriptor V; on first use, init creates the
 * java/lang/Void class type, tags it as the box of void, stores it in boxType and tags void
 * BOXABLE.
 */
package com.telralix.cat.bomxray.java.type

import com.fasterxml.jackson.annotation.JsonIgnore
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.type.BoxableType
import com.telralix.cat.bomxray.skeleton.type.TypeSupport
import com.telralix.cat.bomxray.skeleton.type.TypeTags
import com.telralix.cat.bomxray.skeleton.type.UnitType

@Node(labels = ["Type"])
object JavaVoidType : TypeSupport(
        identifier = "void"), JavaType, UnitType, BoxableType {

    override val descriptor = "V"

    /**
     * Left out of Jackson serialisation.
     */
    @get:JsonIgnore
    override val boxType: JavaClassType

    init {
        val boxType = JavaClassType.of("java/lang/Void")
        boxType.tag(TypeTags.boxed(this))

        this.boxType = boxType
        this.tag(TypeTags.BOXABLE)
    }
}
