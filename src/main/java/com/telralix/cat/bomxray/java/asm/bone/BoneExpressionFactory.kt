/*
 * Turns ASM instruction nodes into expression objects. Each overload that takes an instruction
 * reads the node's owner, name, desc or operand, converts them with the injected factories, and
 * passes the results to a matching overload that takes types and builds a BoneExpression,
 * FieldExpression or StandardInvokeExpression. Field and method signatures are cached by owner,
 * name and descriptor, so repeated references to one member share a single tagged signature
 * object. The caches belong to the instance and are never cleared.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.BoneOperator
import com.telralix.cat.bomxray.bone.expression.BoneOperators
import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.value.ReferenceValue
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.asm.instruction.OpcodeHelper
import com.telralix.cat.bomxray.java.asm.skeleton.FieldDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.FieldNameFactory
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory
import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaBooleanType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldDescriptor
import com.telralix.cat.bomxray.skeleton.FieldName
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.InvokeKind
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodInvoke
import com.telralix.cat.bomxray.skeleton.MethodName
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.Qualifiers

import org.objectweb.asm.Type
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MultiANewArrayInsnNode
import org.objectweb.asm.tree.TypeInsnNode
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Prototype scope gives each Spring lookup a new instance, so separate consumers do not share the
 * signature caches.
 */
@Component @Scope("prototype")

class BoneExpressionFactory (
    private val typeFactory: JavaTypeFactory,
    private val classNameFactory: ClassNameFactory,
    private val fieldNameFactory: FieldNameFactory,
    private val fieldDescriptorFactory: FieldDescriptorFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory)
{
    /**
     * The first call for a key fixes the qualifiers: getField stores empty qualifiers and
     * getStatic stores "static", and later lookups under the same key reuse whichever was stored
     * first.
     */
    private val fieldSignatures = mutableMapOf<Triple<ClassName, FieldName, FieldDescriptor>, FieldSignature>()
    /**
     * The invoke kind is not part of the key, so a virtual call and a special call to the same
     * owner, name and descriptor share one signature, which always has empty qualifiers.
     */
    private val methodSignatures = mutableMapOf<Triple<ClassName, MethodName, MethodDescriptor>, MethodSignature>()

    /**
     * Operands keep their argument order, value1 then value2.
     */
    fun binary(type: JavaType, operator: BoneOperator, value1: BoneValue, value2: BoneValue): BoneExpression =
        BoneExpression(type, operator, listOf(value1, value2))

    /**
     * Accepts a raw opcode and lets OpcodeHelper choose the operator before building the
     * two-operand expression.
     */
    fun binary(type: JavaType, opcode: Int, value1: BoneValue, value2: BoneValue): BoneExpression =
        binary(type, OpcodeHelper.operatorOf(opcode), value1, value2)

    fun negate(type: JavaType, value: BoneValue): BoneExpression =
        BoneExpression(type, BoneOperators.UNARY_MINUS, listOf(value))

    fun add(type: JavaType, value1: BoneValue, value2: BoneValue): BoneExpression =
        binary(type, BoneOperators.ADDITION, value1, value2)

    /**
     * NEW carries an internal name such as java/lang/String, so getObjectType is used, and the
     * created type serves as both the result type and the sole operand.
     */
    fun newInstance(instruction: TypeInsnNode): BoneExpression {
        val type = typeFactory.create(Type.getObjectType(instruction.desc))
        return BoneExpression(type, BoneOperators.NEW, listOf(ReferenceValue(type)))
    }

    //region Casting & Type Tests
    fun cast(value: BoneValue, expectedType: JavaType): BoneExpression =
        binary(expectedType, BoneOperators.CAST, value, ReferenceValue(expectedType))

    /**
     * CHECKCAST's desc is an internal name, and the result is typed as the target type with
     * operands ordered value, then type reference.
     */
    fun cast(instruction: TypeInsnNode, objectref: BoneValue): BoneExpression {
        val expectedType = typeFactory.create(Type.getObjectType(instruction.desc))
        return cast(objectref, expectedType)
    }

    /**
     * The operand order is type first, then object, which is the reverse of cast, and the result
     * is always boolean.
     */
    fun instanceOf(objectref: BoneValue, expectedType: JavaType): BoneExpression =
        binary(JavaBooleanType, BoneOperators.INSTANCE_OF, ReferenceValue(expectedType), objectref)

    fun instanceOf(instruction: TypeInsnNode, objectref: BoneValue): BoneExpression {
        val type = typeFactory.create(Type.getObjectType(instruction.desc))
        return instanceOf(objectref, type)
    }
    //endregion

    //region Fields

    fun getField(owner: ClassName, objectref: BoneValue, fieldType: JavaType, fieldName: String): FieldExpression {
        val name = fieldNameFactory.create(fieldName)
        val descriptor = fieldDescriptorFactory.create(fieldType.descriptor)
        // The apply block runs only when a new signature is created, so each cached signature is
        // tagged once.
        val signature = fieldSignatures.getOrPut(Triple(owner, name, descriptor)) {
            FieldSignature(owner, name, descriptor, Qualifiers.empty()).apply {
                tag(DataTags.PREFIX)
            }
        }
        return FieldExpression(objectref, signature)
    }

    fun getField(instruction: FieldInsnNode, objectref: BoneValue): FieldExpression {
        // Could be either objectref or classref
        val owner = classNameFactory.create(instruction.owner)
        val fieldType = typeFactory.create(Type.getType(instruction.desc))
        return getField(owner, objectref, fieldType, instruction.name)
    }

    /** Note: BoneExpression is defined in terms of reference (either objectref or class), but bytecode may be classref so be careful. */
    fun getStatic(classref: JavaType, fieldType: JavaType, fieldName: String): FieldExpression {
        val owner = classNameFactory.create(classref.descriptor)
        val name = fieldNameFactory.create(fieldName)
        val descriptor = fieldDescriptorFactory.create(fieldType.descriptor)
        val signature = fieldSignatures.getOrPut(Triple(owner, name, descriptor)) {
            // The static qualifier is set only if getStatic is the first to create this key.
            FieldSignature(owner, name, descriptor, Qualifiers.of("static")).apply {
                tag(DataTags.PREFIX)
            }
        }
        // No object is on the stack for a static access, so the receiver is a reference to the
        // owning class type.
        return FieldExpression(ReferenceValue(classref), signature)
    }

    fun getStatic(instruction: FieldInsnNode): FieldExpression {
        // The owner is an internal name, so it is wrapped as an object type before being passed to
        // the type-based overload.
        val owner = typeFactory.create(Type.getObjectType(instruction.owner))
        val fieldType = typeFactory.create(Type.getType(instruction.desc))
        return getStatic(owner, fieldType, instruction.name)
    }

    //endregion

    //region Arrays

    fun newPrimitiveArray(elementType: JavaType, length: BoneValue): BoneExpression =
        binary(JavaArrayType(elementType, 1), BoneOperators.NEW_ARRAY, ReferenceValue(elementType), length)

    /**
     * The NEWARRAY operand is a primitive type code rather than a type, so OpcodeHelper resolves
     * it to the element type.
     */
    fun newPrimitiveArray(instruction: IntInsnNode, length: BoneValue): BoneExpression {
        val elementType = OpcodeHelper.arrayElementTypeOf(instruction.operand)
        return newPrimitiveArray(elementType, length)
    }

    /**
     * Builds the same shape as newPrimitiveArray: a one-dimensional array type, with operands
     * element type reference, then length.
     */
    fun newReferenceArray(elementType: JavaType, length: BoneValue): BoneExpression =
        binary(JavaArrayType(elementType, 1), BoneOperators.NEW_ARRAY, ReferenceValue(elementType), length)

    /**
     * For ANEWARRAY the desc names the element, so java/lang/String yields an array of String.
     */
    fun newReferenceArray(instruction: TypeInsnNode, length: BoneValue): BoneExpression {
        val elementType = typeFactory.create(Type.getObjectType(instruction.desc))
        return newReferenceArray(elementType, length)
    }

    /**
     * Only the lengths become operands, and dimensions sets the depth of the result type. There
     * can be fewer lengths than dimensions, because MULTIANEWARRAY may allocate only the outer
     * levels.
     */
    fun multiAnewArray(elementType: JavaType, dimensions: Int, lengths: List<BoneValue>): BoneExpression =
        BoneExpression(JavaArrayType(elementType, dimensions), BoneOperators.NEW_MULTIARRAY, lengths)

    fun multiAnewArray(instruction: MultiANewArrayInsnNode, lengths: List<BoneValue>): BoneExpression {
        // ASM's desc here is the full array type, not the element type, so the element type and
        // the depth of the result are both read from it.
        val arrayType = Type.getType(instruction.desc)
        val elementType = typeFactory.create(arrayType.elementType)
        return multiAnewArray(elementType, arrayType.dimensions, lengths)
    }

    /**
     * The result is always int, with the array reference as the only operand.
     */
    fun arrayLength(arrayref: BoneValue): BoneExpression =
        BoneExpression(JavaIntType, BoneOperators.ARRAY_LENGTH, listOf(arrayref))

    /**
     * The result type comes from the caller, and the operands are the array reference, then the
     * index.
     */
    fun arrayLoad(elementType: JavaType, arrayref: BoneValue, index: BoneValue): BoneExpression =
        binary(elementType, BoneOperators.ARRAY_LOAD, arrayref, index)

    //endregion

    fun invoke(
        kind: InvokeKind,
        owner: ClassName,
        name: MethodName,
        descriptor: MethodDescriptor,
        values: List<BoneValue>
    ): BoneExpression {
        // On creation, the signature, its return value and each parameter all receive the PREFIX
        // tag, once per key.
        val methodSignature = methodSignatures.getOrPut(Triple(owner, name, descriptor)) {
            MethodSignature(owner, name, descriptor, Qualifiers.empty()).apply {
                // Tag the method sig, its return and each parameter
                tag(DataTags.PREFIX)
                returns.tag(DataTags.PREFIX)
                parameters.forEach { p -> p.tag(DataTags.PREFIX) }
            }
        }
        // Static calls use the owner class as receiver; otherwise the first value is the receiver
        val (reference, args) = if (kind == InvokeKinds.STATIC_KIND) {
            // The owner's internal name is turned back into an object type so that static calls
            // still have a receiver value.
            ReferenceValue(typeFactory.create(Type.getObjectType(owner.internalName))) to values
        }
        else {
            // values must hold at least the receiver, and an empty list throws. For example,
            // values [r, a, b] gives reference r and args [a, b], where args is a subList view
            // over values.
            values[0] to (if (values.size == 1) listOf() else values.subList(1, values.size))
        }
        // Any kind other than these four throws an IllegalStateException from error.
        val operator = when(kind) {
            InvokeKinds.VIRTUAL_KIND -> BoneOperators.INVOKE_VIRTUAL
            InvokeKinds.INTERFACE_KIND -> BoneOperators.INVOKE_INTERFACE
            InvokeKinds.STATIC_KIND -> BoneOperators.INVOKE_STATIC
            InvokeKinds.SPECIAL_KIND -> BoneOperators.INVOKE_SPECIAL
            else -> error("Unable to convert kind to operator: ${kind}")
        }
        return StandardInvokeExpression(operator, MethodInvoke(kind, methodSignature), reference, args)
    }

    fun invoke(
        instruction: MethodInsnNode,
        values: List<BoneValue>): BoneExpression {
        // The opcode determines the invoke kind, which later selects both the operator and the
        // receiver handling.
        val kind = OpcodeHelper.invokeKindOf(instruction.opcode)
        val owner = classNameFactory.create(instruction.owner)
        val name = methodNameFactory.create(instruction.name)
        // The desc is a full method descriptor such as (ILjava/lang/String;)V, covering both
        // parameters and return type.
        val descriptor = methodDescriptorFactory.create(instruction.desc)
        return invoke(kind, owner, name, descriptor, values)
    }
}
