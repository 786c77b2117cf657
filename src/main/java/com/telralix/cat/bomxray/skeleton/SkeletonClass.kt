/*
 * Graph node for a class: kind, name, supertypes, interfaces, outer class, fields and methods.
 * Kind starts as unknown and the collections start empty until set.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node

@Node(labels = [SkeletonClass.LABEL])
open class SkeletonClass : SkeletonBase() {
    companion object {
        const val LABEL = "Class"
    }

    var kind: ClassKind = ClassKinds.UNKNOWN_KIND

    lateinit var name: ClassName

    var supers: Set<ClassName> = emptySet()

    var interfaces: Set<ClassName> = emptySet()

    var outerClass: ClassName? = null

    var fields: Set<SkeletonField> = emptySet()

    var methods: Set<SkeletonMethod> = emptySet()

    /**
     * Reads name only once it is initialized, so a half-built class prints e.g. `unknown ?`
     * instead of throwing. Qualifiers are shown in brackets only when there are any.
     */
    override fun toString(): String =
        "$kind ${if (this::name.isInitialized) name else "?"}${if (qualifiers.flags.isEmpty()) "" else " [$qualifiers]"}"
}
