/*
 * Builds typed ConstantValue objects for Java constants and interns them, so asking twice for the
 * same value of the same type returns the same object. Every factory method keys a shared map by
 * the pair of constant type and raw value, and it creates the ConstantValue only on a miss. The
 * xFromInt helpers first narrow or widen an Int and then delegate to the typed method, and create
 * dispatches an untyped value to the matching method. Strings, types and handles get their
 * constant type from the injected JavaTypeFactory. The class is prototype-scoped, so each injected
 * instance keeps its own cache.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.google.common.annotations.VisibleForTesting
import com.telralix.cat.bomxray.bone.value.BooleanLiteral
import com.telralix.cat.bomxray.bone.value.ByteLiteral
import com.telralix.cat.bomxray.bone.value.CharLiteral
import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.bone.value.DoubleLiteral
import com.telralix.cat.bomxray.bone.value.FloatLiteral
import com.telralix.cat.bomxray.bone.value.IntLiteral
import com.telralix.cat.bomxray.bone.value.LongLiteral
import com.telralix.cat.bomxray.bone.value.MemberHandleLiteral
import com.telralix.cat.bomxray.bone.value.ShortLiteral
import com.telralix.cat.bomxray.bone.value.StringLiteral
import com.telralix.cat.bomxray.bone.value.TypeLiteral
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.type.JavaBooleanType
import com.telralix.cat.bomxray.java.type.JavaByteType
import com.telralix.cat.bomxray.java.type.JavaCharType
import com.telralix.cat.bomxray.java.type.JavaDoubleType
import com.telralix.cat.bomxray.java.type.JavaFloatType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaLongType
import com.telralix.cat.bomxray.java.type.JavaMethodType
import com.telralix.cat.bomxray.java.type.descriptor
import com.telralix.cat.bomxray.java.type.JavaShortType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.MemberHandle
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.type.Type
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodType

import mu.KLogger
import mu.KotlinLogging

import org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Constant utilities and cache for [ConstantValue].
 */
@Component
@Scope(SCOPE_PROTOTYPE)
class BoneConstantManager(private val typeFactory: JavaTypeFactory) {
    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }

    /**
     * Keyed by constant type plus boxed value, so equality follows the boxed types: Int 1 and Long
     * 1 never collide, and for Float and Double keys NaN matches NaN while 0.0 and -0.0 stay
     * separate entries.
     */
    private val constants = mutableMapOf<Pair<Type, Any>, ConstantValue>()

    /**
     * Number of distinct constants interned so far, exposed only for tests.
     */
    @VisibleForTesting
    internal val size: Int
        get() = constants.size

    fun boolean(value: Boolean): ConstantValue =
        constants.getOrPut(Pair(JavaBooleanType, value)) {
            ConstantValue(JavaBooleanType, BooleanLiteral(value))
        }

    /**
     * Any non-zero Int is true, so 2 and -1 both map to the cached true constant.
     */
    fun booleanFromInt(value: Int): ConstantValue = boolean(value != 0)

    fun byte(value: Byte): ConstantValue =
        constants.getOrPut(Pair(JavaByteType, value)) {
            ConstantValue(JavaByteType, ByteLiteral(value))
        }

    /**
     * Keeps only the low 8 bits: 300 becomes 44, and 255 becomes -1, which shares the entry of
     * byte(-1).
     */
    fun byteFromInt(value: Int): ConstantValue = byte(value.toByte())

    fun char(value: Char): ConstantValue =
        constants.getOrPut(Pair(JavaCharType, value)) {
            ConstantValue(JavaCharType, CharLiteral(value))
        }

    /**
     * Uses the low 16 bits as a UTF-16 code unit, so 65 yields 'A'.
     */
    fun charFromInt(value: Int): ConstantValue = char(value.toChar())

    fun short(value: Short): ConstantValue =
        constants.getOrPut(Pair(JavaShortType, value)) {
            ConstantValue(JavaShortType, ShortLiteral(value))
        }

    /**
     * Truncates to 16 bits, so 70000 becomes 4464 (70000 - 65536).
     */
    fun shortFromInt(value: Int): ConstantValue = short(value.toShort())

    fun int(value: Int): ConstantValue =
        constants.getOrPut(Pair(JavaIntType, value)) {
            ConstantValue(JavaIntType, IntLiteral(value))
        }

    fun float(value: Float): ConstantValue =
        constants.getOrPut(Pair(JavaFloatType, value)) {
            ConstantValue(JavaFloatType, FloatLiteral(value))
        }

    /**
     * Converts the numeric value, so large ints may round: 16777217 becomes 16777216f.
     */
    fun floatFromInt(value: Int): ConstantValue = float(value.toFloat())

    fun long(value: Long): ConstantValue =
        constants.getOrPut(Pair(JavaLongType, value)) {
            ConstantValue(JavaLongType, LongLiteral(value))
        }

    fun longFromInt(value: Int): ConstantValue = long(value.toLong())

    fun double(value: Double): ConstantValue =
        constants.getOrPut(Pair(JavaDoubleType, value)) {
            ConstantValue(JavaDoubleType, DoubleLiteral(value))
        }

    /**
     * Int to Double is exact, so every distinct Int gets its own entry.
     */
    fun doubleFromInt(value: Int): ConstantValue = double(value.toDouble())

    fun string(value: String): ConstantValue {
        // The type comes from the runtime class of the value, which is always String here, so
        // every string constant shares one constant type.
        val type = typeFactory.create(org.objectweb.asm.Type.getType(value::class.java))

        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(
                type,
                StringLiteral(value),
            )
        }
    }

    fun type(value: JavaType): ConstantValue {
        // The constant is typed as a class literal, or as a method type for method types;
        // TypeLiteral keeps the described type.
        val type = typeFactory.create(
            if (value is JavaMethodType) {
                org.objectweb.asm.Type.getType(MethodType::class.java)
            } else {
                org.objectweb.asm.Type.getType(Class::class.java)
            },
        )

        // The cache key pairs the constant type with the JavaType itself, so reuse depends on the
        // JavaType's equality.
        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(
                type,
                TypeLiteral(value),
            )
        }
    }

    /**
     * Wraps the descriptor as a JavaMethodType and caches it under the method type, like any
     * other JavaMethodType.
     */
    fun type(value: MethodDescriptor): ConstantValue = type(JavaMethodType(value.descriptor, value.parameters, value.returns))

    fun handle(value: MemberHandle<*, *>): ConstantValue {
        // All handles share the method handle constant type, and equal handles
        // share one cached entry.
        val type = typeFactory.create(org.objectweb.asm.Type.getType(MethodHandle::class.java))

        return constants.getOrPut(Pair(type, value)) {
            ConstantValue(type, MemberHandleLiteral(value))
        }
    }

    /**
     * Dispatches on the runtime class; unlisted values, including MethodDescriptor, throw
     * IllegalArgumentException, so callers holding a descriptor call type(MethodDescriptor)
     * directly.
     */
    fun create(value: Any): ConstantValue =
        when (value) {
            is Boolean -> boolean(value)
            is Byte -> byte(value)
            is Char -> char(value)
            is Short -> short(value)
            is Int -> int(value)
            is Float -> float(value)
            is Long -> long(value)
            is Double -> double(value)
            is String -> string(value)
            is JavaType -> type(value)
            is MemberHandle<*, *> -> handle(value)
            else -> throw IllegalArgumentException("Unable to create constant from value: $value")
        }
}
