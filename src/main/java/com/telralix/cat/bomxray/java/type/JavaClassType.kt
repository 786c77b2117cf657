package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.ClassType
import com.telralix.cat.bomxray.skeleton.type.ReferenceType
import com.telralix.cat.bomxray.skeleton.type.TypeSupport
import kotlin.reflect.KClass

/**
 * Java-specific [ClassType] implementation.
 */
@Node(labels = ["Type"])
open class JavaClassType protected constructor(
    name: String,

    /**
     * The descriptor of this type.
     *
     * Will always be a fully qualified class descriptor in the form of `L<name>;`.
     */
    override val descriptor: String
) : TypeSupport(name), JavaType, ClassType, ReferenceType {

    /**
     * The internal name uses slashes, e.g. "java/lang/String" gives name "java.lang.String" and
     * descriptor "Ljava/lang/String;".
     */
    protected constructor(internalName: String) :
        this(nameOf(internalName), descriptorOf(internalName))

    /**
     * Builds descriptors and names from JVM internal names, which separate packages with "/".
     */
    companion object {
        /**
         * The character used to combine namespace name elements.
         */
        const val NAME_SEPARATOR: String = "."

        /**
         * The string used to combine namespace name elements within descriptors.
         */
        const val DESCRIPTOR_SEPARATOR: String = "/"

        /**
         * The string used to prefix a descriptor.
         */
        const val DESCRIPTOR_PREFIX: String = "L"

        /**
         * The string used to suffix a descriptor.
         */
        const val DESCRIPTOR_SUFFIX: String = ";"

        /**
         * Transform an internal name into a [ClassType] name.
         */
        internal fun nameOf(internalName: String): String =
            internalName.replace(DESCRIPTOR_SEPARATOR, NAME_SEPARATOR)

        /**
         * Transform an internal name into a descriptor.
         */
        internal fun descriptorOf(internalName: String): String =
            buildString {
                // Wraps the name as "L<name>;", e.g. "java/util/List" becomes "Ljava/util/List;".
                append(DESCRIPTOR_PREFIX)
                append(internalName)
                append(DESCRIPTOR_SUFFIX)
            }

        /**
         * Extract a descriptor from a kotlin or Java [Class].
         */
        internal fun descriptorOf(klass: Class<*>): String =
            buildString {
                if (klass.isArray) {
                    // Class.getName of an array is already its descriptor with dots, e.g. int[][]
                    // gives "[[I".
                    append(klass.name.replace(NAME_SEPARATOR, DESCRIPTOR_SEPARATOR))
                // Arrays are handled above, so only non-array classes reach the branches below.
                } else if (klass.isPrimitive) {
                    append(
                        when (klass) {
                            Void.TYPE -> JavaVoidType.descriptor
                            java.lang.Boolean.TYPE -> JavaBooleanType.descriptor
                            java.lang.Byte.TYPE -> JavaByteType.descriptor
                            java.lang.Character.TYPE -> JavaCharType.descriptor
                            java.lang.Short.TYPE -> JavaShortType.descriptor
                            java.lang.Integer.TYPE -> JavaIntType.descriptor
                            java.lang.Long.TYPE -> JavaLongType.descriptor
                            java.lang.Float.TYPE -> JavaFloatType.descriptor
                            java.lang.Double.TYPE -> JavaDoubleType.descriptor
                            else -> error("Unsupported primitive type: ${klass}")
                        }
                    )
                } else {
                    // represent class as "L<name>;` where name uses forward slashes instead of dots
                    append(DESCRIPTOR_PREFIX)
                    // Class.getName uses dots for packages, e.g. "java.lang.String" becomes
                    // "java/lang/String".
                    append(klass.name.replace(NAME_SEPARATOR, DESCRIPTOR_SEPARATOR))
                    append(DESCRIPTOR_SUFFIX)
                }
            }

        /**
         * Extract the internal name from a descriptor.
         */
        fun internalNameOfOrNull(descriptor: String): String? {
            // Searches for the first "L" from the start, so any leading "[" array prefix is
            // skipped and dropped from the result, e.g. "[[Ljava/lang/String;" yields
            // "java/lang/String".
            val begin = descriptor.indexOf(DESCRIPTOR_PREFIX, startIndex = 0)
            // The suffix check runs before the null branch, so a descriptor without a trailing ";"
            // throws instead of returning null, even a primitive like "I".
            require(descriptor.endsWith(DESCRIPTOR_SUFFIX))
            return if (begin != -1) {
                // Cuts one prefix character after the found "L" and one suffix character at the
                // end.
                descriptor.substring(begin + DESCRIPTOR_PREFIX.length, descriptor.length - DESCRIPTOR_SUFFIX.length)
            } else {
                // Only reached for a descriptor ending in ";" that contains no "L" at all.
                null
            }
        }

        /**
         * Extract the internal name from a descriptor.
         */
        fun internalNameOf(descriptor: String): String =
            internalNameOfOrNull(descriptor)!!

        /**
         * Extract the namespace from a descriptor.
         */
        fun namespaceOfOrNull(descriptor: String): String? =
            internalNameOfOrNull(descriptor)
                ?.let { internalName ->
                    internalName.lastIndexOf(DESCRIPTOR_SEPARATOR)
                        .takeIf { it != -1 }
                        ?.let { end ->
                            internalName.substring(startIndex = 0, endIndex = end)
                                .replace(DESCRIPTOR_SEPARATOR, NAME_SEPARATOR)
                        }
                }

        /**
         * Create a new instance based on [internalName].
         */
        fun of(internalName: String): JavaClassType =
            JavaClassType(internalName)

        /**
         * Create a new instance based on [klass].
         */
        fun of(klass: Class<*>): JavaClassType =
            of(internalNameOf(descriptorOf(klass)))

        /**
         * Create a new instance based on [klass].
         */
        fun of(klass: KClass<*>): JavaClassType =
            of(klass.java)
    }
}
