/*
 * Method node labelled JavaMethod and Method. It adds what the method's code refers to: its
 * generic signature, the types it instantiates, the fields it accesses and the methods it invokes,
 * each empty or null until set.
 */
package com.telralix.cat.bomxray.java.skeleton

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.SkeletonMethod

@Node(labels = [JavaMethod.LABEL, "Method"])
class JavaMethod : SkeletonMethod() {
    companion object {
        const val LABEL = "JavaMethod"
    }

    var genericSignature: GenericSignature? = null

    /**
     * Types the method creates instances of (`new`).
     */
    var instantiatedTypes: Set<JavaType> = emptySet()

    /**
     * A set, so each field signature is held once however often it is accessed.
     */
    var accessedFields: Set<FieldSignature> = emptySet()

    /**
     * A list rather than a set, so equal invocations can appear more than once.
     */
    var invokedMethods: List<MethodInvoke> = emptyList()
}
