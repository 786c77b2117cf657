package com.telralix.cat.bomxray.skeleton

import kotlin.reflect.KClass

/**
 * Name of a class in its three forms, e.g. `java.util.List`, `java/util/List` and
 * `Ljava/util/List;`, plus its namespace (package), null for the default package.
 */
data class ClassName(
    val name: String,
    val internalName: String,
    val descriptor: String,
    val namespace: String?
) {
    override fun toString(): String = name

    companion object {
        fun of(klass: KClass<*>): ClassName {
            // Nested classes keep their $ form, e.g. java.util.Map$Entry.
            val name = klass.java.name
            val internalName = name.replace('.', '/')
            // Without a dot the class is in the default package, so namespace is null, not empty.
            val namespace = name.substringBeforeLast('.', "").ifEmpty { null }
            return ClassName(name, internalName, "L$internalName;", namespace)
        }
    }
}
