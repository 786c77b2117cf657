/*
 * A class type that also counts as throwable, and it is tagged THROWABLE when it is created.
 */
package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.type.ThrowableType
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.skeleton.type.TypeTags

@Node(labels = ["Type"])
class JavaThrowable private constructor(
    name: String, descriptor: String,
) :
    JavaClassType(name, descriptor), JavaType, ThrowableType {
    /**
     * Callers pass only a JVM internal name, and JavaClassType's helpers derive both the name and
     * the descriptor from it.
     */
    constructor(internalName: String) :
        this(JavaClassType.nameOf(internalName), JavaClassType.descriptorOf(internalName))

    init {
        tag<Type>(TypeTags.THROWABLE)
    }
}
