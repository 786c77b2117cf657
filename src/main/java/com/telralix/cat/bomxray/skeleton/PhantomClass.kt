/*
 * Placeholder class node flagged phantom, labelled both PhantomClass and Class. It starts with
 * empty qualifiers, supertypes, interfaces, fields and methods, and callers fill in fields and
 * methods one at a time through addField and addMethod.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node

@Node(labels = [PhantomClass.LABEL, "Class"])
class PhantomClass : SkeletonClass() {
    companion object {
        const val LABEL = "PhantomClass"
    }

    /**
     * Replaces every inherited collection with an empty one, and linkedSetOf keeps added members
     * in insertion order.
     */
    init {
        qualifiers = Qualifiers.empty()
        supers = setOf()
        interfaces = setOf()
        fields = linkedSetOf()
        methods = linkedSetOf()
    }

    override val isPhantom: Boolean
        get() = true

    // fields and methods hold the mutable sets assigned in init
    fun addField(field: PhantomField) {
        (fields as MutableSet<SkeletonField?>).add(field)
    }

    fun addMethod(method: PhantomMethod) {
        (methods as MutableSet<SkeletonMethod?>).add(method)
    }

    /**
     * Prefixes the parent text so phantom classes are told apart when printed.
     */
    override fun toString(): String {
        return "PHANTOM ${super.toString()}"
    }
}
