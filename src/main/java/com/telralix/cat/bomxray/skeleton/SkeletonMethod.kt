/*
 * Graph node for a method: declaring class, name, descriptor, declared exceptions and a body
 * supplier. Its toString tolerates parts that are not yet set.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.graph.schema.Node
import java.util.function.Supplier

@Node(labels = [SkeletonMethod.LABEL])
open class SkeletonMethod : SkeletonBase() {
    companion object {
        const val LABEL = "Method"
    }

    lateinit var declaringClass: SkeletonClass

    lateinit var name: MethodName

    lateinit var descriptor: MethodDescriptor

    /**
     * Null by default, which is distinct from an empty set.
     */
    var exceptions: Set<ClassName>? = null

    /**
     * Builds the body when asked; null for abstract and native methods.
     */
    var body: Supplier<MethodBody>? = null

    override fun toString(): String {
        // runCatching covers a declaring class whose name is not yet initialized; any failure
        // prints `?`.
        val owner = if (this::declaringClass.isInitialized) runCatching { declaringClass.name.toString() }.getOrDefault("?") else "?"
        val name = if (this::name.isInitialized) name.toString() else "?"
        val descriptor = if (this::descriptor.isInitialized) {
            // Parameters go in parentheses, followed directly by the return type, e.g. parameters
            // p and q with return r print `(p, q)r`.
            descriptor.parameters.joinToString(", ", "(", ")") + descriptor.returns
        } else "?"
        return "method $owner.$name$descriptor"
    }
}
