/*
 * Selects as entry points the Java main methods of classes within the configured namespaces. An
 * EntrypointBuilder over the workspace receives a class predicate and a method predicate, and the
 * methods it builds are returned as a set. A method qualifies only if it is public and static, is
 * neither abstract nor synthetic, is named main, and takes one one-dimensional String array and
 * returns void.
 */
package com.telralix.cat.bomxray.java.callflow

import com.telralix.cat.bomxray.callflow.EntrypointBuilder
import com.telralix.cat.bomxray.callflow.NamespaceEntrypointStrategy
import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaString
import com.telralix.cat.bomxray.java.type.JavaVoidType
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodName
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.workspace.Workspace

class JavaMainEntrypointStrategy : NamespaceEntrypointStrategy() {
    override fun create(workspace: Workspace): Set<SkeletonMethod> {
        val mainName = MethodName("main")
        val mainDescriptor = MethodDescriptor(
            parameters = listOf(JavaArrayType(JavaString, 1)),
            returns = JavaVoidType,
        )

        return EntrypointBuilder(workspace)
            .let {
                // namespaces comes from NamespaceEntrypointStrategy, and it limits which classes
                // are searched for main methods.
                it.entries = { clazz -> clazz.within(namespaces) }
                it.methods = { method ->
                    val mods = method.qualifiers

                    !mods.hasAny("abstract", "synthetic")
                        && mods.hasAll("public", "static")
                        && mainName == method.name
                        && mainDescriptor == method.descriptor
                }
                it.build()
            }.toSet()
    }

    /**
     * The namespaces are included so that strategies with different namespace sets print
     * differently.
     */
    override fun toString(): String = "JAVA_MAIN$namespaces"
}
