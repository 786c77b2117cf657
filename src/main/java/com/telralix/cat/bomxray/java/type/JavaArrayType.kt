/*
 * Models a Java array type as an element type plus a dimension count. The name and descriptor are
 * derived from these, and reducedType peels off one dimension at a time. For example, element
 * boolean with 2 dimensions gives name "boolean[][]" and descriptor "[[Z".
 */
package com.telralix.cat.bomxray.java.type

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.type.ArrayType
import com.telralix.cat.bomxray.skeleton.type.ReferenceType
import com.telralix.cat.bomxray.skeleton.type.Type
import com.telralix.cat.bomxray.skeleton.type.TypeSupport

/**
 * The implementation of the [ArrayType] for Java.
 */
@Node(labels = ["Type"])
@JsonIgnoreProperties("name", "descriptor")
class JavaArrayType(override val elementType: JavaType, override val dimensions: Int) :
    TypeSupport(nameOf(elementType, dimensions)), JavaType, ArrayType, ReferenceType {
    init {
        // A dimension count of zero or less throws IllegalArgumentException, since an array needs
        // at least one dimension.
        require(dimensions > 0)
    }

    override val descriptor = descriptorOf(elementType, dimensions)

    @get:JsonIgnore
    override val reducedType: Type
        get() = if (dimensions > 1) {
            // For example, boolean[][] reduces to boolean[], and that reduces to plain boolean.
            JavaArrayType(elementType, dimensions - 1)
        } else {
            elementType
        }

    companion object {
        const val NAME_SUFFIX = "[]"
        const val DESCRIPTOR_PREFIX = "["

        private fun nameOf(elementType: Type, dimensions: Int): String {
            return elementType.name + NAME_SUFFIX.repeat(dimensions)
        }

        private fun descriptorOf(elementType: JavaType, dimensions: Int): String {
            return DESCRIPTOR_PREFIX.repeat(dimensions) + elementType.descriptor
        }

        internal fun dimensionsOf(klass: Class<*>): Int {
            require(klass.isArray)

            // Unwraps component types until a non-array is reached, counting each step. A
            // three-dimensional array class gives 3, and a non-array class fails the require
            // above.
            var dim = 0
            var ct: Class<*> = klass
            do {
                ct = ct.componentType
                dim++
            } while (ct.isArray)

            return dim
        }
    }
}
