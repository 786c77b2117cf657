/*
 * Maps ASM Type values, class names and LDC constant instructions onto this program's JavaType
 * model. Primitive and void sorts map to singleton objects. Arrays and method types are built
 * recursively from their element, argument and return types, and object types become class types
 * by internal name. For an LDC instruction, the type reported is that of the value the instruction
 * pushes, not only the constant's descriptor.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaBooleanType
import com.telralix.cat.bomxray.java.type.JavaByteType
import com.telralix.cat.bomxray.java.type.JavaCharType
import com.telralix.cat.bomxray.java.type.JavaClassType
import com.telralix.cat.bomxray.java.type.JavaDoubleType
import com.telralix.cat.bomxray.java.type.JavaFloatType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaLongType
import com.telralix.cat.bomxray.java.type.JavaMethodType
import com.telralix.cat.bomxray.java.type.JavaShortType
import com.telralix.cat.bomxray.java.type.JavaString
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaVoidType
import com.telralix.cat.bomxray.skeleton.ClassName
import java.lang.invoke.MethodType
import org.objectweb.asm.ConstantDynamic
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.LdcInsnNode
import org.springframework.stereotype.Component

@Component
class JavaTypeFactoryImpl : JavaTypeFactory {

    override fun create(source: Type): JavaType {
        return when (source.sort) {
            Type.VOID -> JavaVoidType
            Type.BOOLEAN -> JavaBooleanType
            Type.CHAR -> JavaCharType
            Type.BYTE -> JavaByteType
            Type.SHORT -> JavaShortType
            Type.INT -> JavaIntType
            Type.FLOAT -> JavaFloatType
            Type.LONG -> JavaLongType
            Type.DOUBLE -> JavaDoubleType
            // elementType is the innermost non-array type, so "[[I" becomes an int element with 2
            // dimensions.
            Type.ARRAY -> JavaArrayType(create(source.elementType), source.dimensions)
            Type.OBJECT -> JavaClassType.of(source.internalName)
            // Argument and return types are converted by the same recursion, and the raw
            // descriptor is kept alongside them.
            Type.METHOD -> JavaMethodType(
                source.descriptor,
                source.argumentTypes.map { create(it) },
                create(source.returnType),
            )

            else -> error("Unsupported type sort: ${source.sort}")
        }
    }

    override fun create(source: ClassName): JavaType = create(Type.getObjectType(source.internalName))

    /**
     * Any constant kind not matched below leaves javaType null, which ends in an error naming the
     * constant and its runtime class.
     */
    override fun create(instruction: LdcInsnNode): JavaType {
        val javaType = when (val constant: Any? = instruction.cst) {
            is Int -> JavaIntType
            is Long -> JavaLongType
            is Float -> JavaFloatType
            is Double -> JavaDoubleType
            is String -> JavaString
            // A class literal pushes a java.lang.Class, a method type constant a MethodType.
            is Type -> create(Type.getType(if (constant.sort == Type.METHOD) MethodType::class.java else Class::class.java))
            is Handle -> when (constant.tag) {
                // For field handles, the result is the type named by the field's descriptor.
                Opcodes.H_GETFIELD,
                Opcodes.H_GETSTATIC,
                Opcodes.H_PUTFIELD,
                Opcodes.H_PUTSTATIC,
                    -> create(Type.getType(constant.desc))

                // Method handles yield a method type built from the handle's descriptor, and any
                // other tag falls through to null.
                Opcodes.H_INVOKEVIRTUAL,
                Opcodes.H_INVOKESTATIC,
                Opcodes.H_INVOKESPECIAL,
                Opcodes.H_NEWINVOKESPECIAL,
                Opcodes.H_INVOKEINTERFACE,
                    -> create(Type.getMethodType(constant.desc))

                else -> null
            }

            is ConstantDynamic -> create(Type.getType(constant.descriptor))
            else -> null
        }

        // The constant is read again here because the when-subject binding is scoped to the when.
        val constant = instruction.cst
        return javaType
            ?: error("Unsupported constant: $constant (${constant?.let { it::class.java }})")
    }
}
