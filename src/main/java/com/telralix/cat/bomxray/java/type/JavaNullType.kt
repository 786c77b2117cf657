package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.NullType
import com.telralix.cat.bomxray.skeleton.type.TypeSupport

/**
 * The type of the `null` constant (ASM `ACONST_NULL`); compatible with every reference type.
 */
@Node(labels = ["Type"])
object JavaNullType : TypeSupport("null"), JavaType, NullType {
    /**
     * The descriptor ASM's interpreters give the null reference.
     */
    override val descriptor = "Lnull;"
}
