/*
 * Converts ASM annotation nodes into SkeletonAnnotation objects. The descriptor becomes the name
 * through the ClassNameFactory, and the alternating name and value list that ASM keeps becomes a
 * map. Each value is turned into a literal, an enum value, a Java type, a nested annotation or a
 * list. Nested annotations recurse through create, and list items recurse through
 * convertAnnotationValue.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.bone.value.BooleanLiteral
import com.telralix.cat.bomxray.bone.value.ByteLiteral
import com.telralix.cat.bomxray.bone.value.CharLiteral
import com.telralix.cat.bomxray.bone.value.DoubleLiteral
import com.telralix.cat.bomxray.bone.value.FloatLiteral
import com.telralix.cat.bomxray.bone.value.IntLiteral
import com.telralix.cat.bomxray.bone.value.LongLiteral
import com.telralix.cat.bomxray.bone.value.ShortLiteral
import com.telralix.cat.bomxray.bone.value.StringLiteral
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.LocalVariableAnnotationNode
import org.objectweb.asm.tree.TypeAnnotationNode
import org.springframework.stereotype.Component

@Component
class AnnotationFactoryImpl(
    private val classNameFactory: ClassNameFactory,
    private val typeFactory: JavaTypeFactory,
    private val enumValueFactory: EnumValueFactory
) : AnnotationFactory {

    override fun create(source: AnnotationNode): SkeletonAnnotation {
        return SkeletonAnnotation().apply {
            name = classNameFactory.create(source.desc)
            if (source.values != null) {
                values = extractAnnotationValues(source.values)
            }
            // type references are not extracted
            when (source) {
                is LocalVariableAnnotationNode -> {}
                is TypeAnnotationNode -> {}
            }
        }
    }

    private fun extractAnnotationValues(values: List<Any?>): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        // ASM stores the values as name, value, name, value, and chunked(2) pairs them up, so
        // values = ["level", 3] gives level to 3, which then becomes IntLiteral(3). A null value
        // fails the !! check.
        val pairs = values.chunked(2) { (name, value) ->
            name as String
            name to value!!
        }
        // The map keeps insertion order, and a repeated name keeps its last value.
        for ((name, value) in pairs) {
            result[name] = convertAnnotationValue(value)
        }
        return result
    }

    private fun convertAnnotationValue(value: Any?): Any {
        return when {

            // This is checked first because ASM gives an enum constant as a two-element String
            // array (descriptor, then constant name), which no later branch would match.
            isEnumValueSource(value) -> enumValueFactory.create(value as Array<String>)

            value is Byte -> ByteLiteral(value)
            value is Boolean -> BooleanLiteral(value)
            value is Char -> CharLiteral(value)
            value is Short -> ShortLiteral(value)
            value is Int -> IntLiteral(value)
            value is Long -> LongLiteral(value)
            value is Float -> FloatLiteral(value)
            value is Double -> DoubleLiteral(value)
            value is String -> StringLiteral(value)

            // reference types
            value is AnnotationNode -> create(value)
            value is Type -> typeFactory.create(value)
            // Array values arrive as lists. Nulls are dropped and every element goes through the
            // same conversion, so nested lists and annotations recurse.
            value is List<*> -> value.filterNotNull().map { convertAnnotationValue(it) }

            else -> error("Unsupported annotation value: $value")
        }
    }

    private fun isEnumValueSource(value: Any?): Boolean {
        return value is Array<*>
                && String::class.java == value.javaClass.componentType
                && value.size == 2
    }
}
