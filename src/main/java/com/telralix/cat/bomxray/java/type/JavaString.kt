package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.graph.schema.Node

/**
 * Java-specific `java.lang.String` type.
 */
@Node(labels = ["Type"])
object JavaString : JavaClassType("java/lang/String"), JavaType
