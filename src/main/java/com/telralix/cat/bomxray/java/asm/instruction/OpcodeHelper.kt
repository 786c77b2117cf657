/*
 * Translates raw ASM opcode integers into this analysis's own vocabulary: the JavaType an
 * instruction yields, the BoneOperator it applies, its InvokeKind, and whether it returns. It also
 * gives JVM slot sizes for types and runtime values. Every lookup is a stateless when over opcode
 * constants, so calls may come in any order. typeOf, arrayElementTypeOf, operatorOf and
 * invokeKindOf throw an IllegalStateException through error when they cannot classify their input,
 * while the boolean and size helpers always return a value.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.expression.BoneOperator
import com.telralix.cat.bomxray.bone.expression.BoneOperators.ADDITION
import com.telralix.cat.bomxray.bone.expression.BoneOperators.BITWISE_AND
import com.telralix.cat.bomxray.bone.expression.BoneOperators.BITWISE_EXCLUSIVE_OR
import com.telralix.cat.bomxray.bone.expression.BoneOperators.BITWISE_INCLUSIVE_OR
import com.telralix.cat.bomxray.bone.expression.BoneOperators.COMPARE
import com.telralix.cat.bomxray.bone.expression.BoneOperators.COMPARE_G
import com.telralix.cat.bomxray.bone.expression.BoneOperators.COMPARE_L
import com.telralix.cat.bomxray.bone.expression.BoneOperators.DIVISION
import com.telralix.cat.bomxray.bone.expression.BoneOperators.EQUAL_TO
import com.telralix.cat.bomxray.bone.expression.BoneOperators.GREATER_THAN
import com.telralix.cat.bomxray.bone.expression.BoneOperators.GREATER_THAN_OR_EQUALS
import com.telralix.cat.bomxray.bone.expression.BoneOperators.INVOKE_DYNAMIC
import com.telralix.cat.bomxray.bone.expression.BoneOperators.INVOKE_INTERFACE
import com.telralix.cat.bomxray.bone.expression.BoneOperators.INVOKE_SPECIAL
import com.telralix.cat.bomxray.bone.expression.BoneOperators.INVOKE_STATIC
import com.telralix.cat.bomxray.bone.expression.BoneOperators.INVOKE_VIRTUAL
import com.telralix.cat.bomxray.bone.expression.BoneOperators.LESS_THAN
import com.telralix.cat.bomxray.bone.expression.BoneOperators.LESS_THAN_OR_EQUALS
import com.telralix.cat.bomxray.bone.expression.BoneOperators.MULTIPLY
import com.telralix.cat.bomxray.bone.expression.BoneOperators.NOT_EQUAL_TO
import com.telralix.cat.bomxray.bone.expression.BoneOperators.REMAINDER
import com.telralix.cat.bomxray.bone.expression.BoneOperators.SIGNED_LEFT_SHIFT
import com.telralix.cat.bomxray.bone.expression.BoneOperators.SIGNED_RIGHT_SHIFT
import com.telralix.cat.bomxray.bone.expression.BoneOperators.SUBTRACTION
import com.telralix.cat.bomxray.bone.expression.BoneOperators.UNARY_MINUS
import com.telralix.cat.bomxray.bone.expression.BoneOperators.UNSIGNED_RIGHT_SHIFT
import com.telralix.cat.bomxray.java.type.JavaBooleanType
import com.telralix.cat.bomxray.java.type.JavaByteType
import com.telralix.cat.bomxray.java.type.JavaCharType
import com.telralix.cat.bomxray.java.type.JavaDoubleType
import com.telralix.cat.bomxray.java.type.JavaFloatType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaLongType
import com.telralix.cat.bomxray.java.type.JavaNullType
import com.telralix.cat.bomxray.java.type.JavaShortType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaVoidType
import com.telralix.cat.bomxray.skeleton.InvokeKind
import com.telralix.cat.bomxray.skeleton.InvokeKinds.DYNAMIC_KIND
import com.telralix.cat.bomxray.skeleton.InvokeKinds.INTERFACE_KIND
import com.telralix.cat.bomxray.skeleton.InvokeKinds.SPECIAL_KIND
import com.telralix.cat.bomxray.skeleton.InvokeKinds.STATIC_KIND
import com.telralix.cat.bomxray.skeleton.InvokeKinds.VIRTUAL_KIND
import com.telralix.cat.bomxray.skeleton.type.Type
import org.objectweb.asm.Opcodes.AASTORE
import org.objectweb.asm.Opcodes.ACONST_NULL
import org.objectweb.asm.Opcodes.ARETURN
import org.objectweb.asm.Opcodes.ARRAYLENGTH
import org.objectweb.asm.Opcodes.ATHROW
import org.objectweb.asm.Opcodes.BALOAD
import org.objectweb.asm.Opcodes.BASTORE
import org.objectweb.asm.Opcodes.BIPUSH
import org.objectweb.asm.Opcodes.CALOAD
import org.objectweb.asm.Opcodes.CASTORE
import org.objectweb.asm.Opcodes.D2F
import org.objectweb.asm.Opcodes.D2I
import org.objectweb.asm.Opcodes.D2L
import org.objectweb.asm.Opcodes.DADD
import org.objectweb.asm.Opcodes.DALOAD
import org.objectweb.asm.Opcodes.DASTORE
import org.objectweb.asm.Opcodes.DCMPG
import org.objectweb.asm.Opcodes.DCMPL
import org.objectweb.asm.Opcodes.DCONST_0
import org.objectweb.asm.Opcodes.DCONST_1
import org.objectweb.asm.Opcodes.DDIV
import org.objectweb.asm.Opcodes.DLOAD
import org.objectweb.asm.Opcodes.DMUL
import org.objectweb.asm.Opcodes.DNEG
import org.objectweb.asm.Opcodes.DREM
import org.objectweb.asm.Opcodes.DRETURN
import org.objectweb.asm.Opcodes.DSTORE
import org.objectweb.asm.Opcodes.DSUB
import org.objectweb.asm.Opcodes.F2D
import org.objectweb.asm.Opcodes.F2I
import org.objectweb.asm.Opcodes.F2L
import org.objectweb.asm.Opcodes.FADD
import org.objectweb.asm.Opcodes.FALOAD
import org.objectweb.asm.Opcodes.FASTORE
import org.objectweb.asm.Opcodes.FCMPG
import org.objectweb.asm.Opcodes.FCMPL
import org.objectweb.asm.Opcodes.FCONST_0
import org.objectweb.asm.Opcodes.FCONST_1
import org.objectweb.asm.Opcodes.FCONST_2
import org.objectweb.asm.Opcodes.FDIV
import org.objectweb.asm.Opcodes.FLOAD
import org.objectweb.asm.Opcodes.FMUL
import org.objectweb.asm.Opcodes.FNEG
import org.objectweb.asm.Opcodes.FREM
import org.objectweb.asm.Opcodes.FRETURN
import org.objectweb.asm.Opcodes.FSTORE
import org.objectweb.asm.Opcodes.FSUB
import org.objectweb.asm.Opcodes.GOTO
import org.objectweb.asm.Opcodes.I2B
import org.objectweb.asm.Opcodes.I2C
import org.objectweb.asm.Opcodes.I2D
import org.objectweb.asm.Opcodes.I2F
import org.objectweb.asm.Opcodes.I2L
import org.objectweb.asm.Opcodes.I2S
import org.objectweb.asm.Opcodes.IADD
import org.objectweb.asm.Opcodes.IALOAD
import org.objectweb.asm.Opcodes.IAND
import org.objectweb.asm.Opcodes.IASTORE
import org.objectweb.asm.Opcodes.ICONST_0
import org.objectweb.asm.Opcodes.ICONST_1
import org.objectweb.asm.Opcodes.ICONST_2
import org.objectweb.asm.Opcodes.ICONST_3
import org.objectweb.asm.Opcodes.ICONST_4
import org.objectweb.asm.Opcodes.ICONST_5
import org.objectweb.asm.Opcodes.ICONST_M1
import org.objectweb.asm.Opcodes.IDIV
import org.objectweb.asm.Opcodes.IFEQ
import org.objectweb.asm.Opcodes.IFGE
import org.objectweb.asm.Opcodes.IFGT
import org.objectweb.asm.Opcodes.IFLE
import org.objectweb.asm.Opcodes.IFLT
import org.objectweb.asm.Opcodes.IFNE
import org.objectweb.asm.Opcodes.IFNONNULL
import org.objectweb.asm.Opcodes.IFNULL
import org.objectweb.asm.Opcodes.IF_ACMPEQ
import org.objectweb.asm.Opcodes.IF_ACMPNE
import org.objectweb.asm.Opcodes.IF_ICMPEQ
import org.objectweb.asm.Opcodes.IF_ICMPGE
import org.objectweb.asm.Opcodes.IF_ICMPGT
import org.objectweb.asm.Opcodes.IF_ICMPLE
import org.objectweb.asm.Opcodes.IF_ICMPLT
import org.objectweb.asm.Opcodes.IF_ICMPNE
import org.objectweb.asm.Opcodes.IINC
import org.objectweb.asm.Opcodes.ILOAD
import org.objectweb.asm.Opcodes.IMUL
import org.objectweb.asm.Opcodes.INEG
import org.objectweb.asm.Opcodes.INVOKEDYNAMIC
import org.objectweb.asm.Opcodes.INVOKEINTERFACE
import org.objectweb.asm.Opcodes.INVOKESPECIAL
import org.objectweb.asm.Opcodes.INVOKESTATIC
import org.objectweb.asm.Opcodes.INVOKEVIRTUAL
import org.objectweb.asm.Opcodes.IOR
import org.objectweb.asm.Opcodes.IREM
import org.objectweb.asm.Opcodes.IRETURN
import org.objectweb.asm.Opcodes.ISHL
import org.objectweb.asm.Opcodes.ISHR
import org.objectweb.asm.Opcodes.ISTORE
import org.objectweb.asm.Opcodes.ISUB
import org.objectweb.asm.Opcodes.IUSHR
import org.objectweb.asm.Opcodes.IXOR
import org.objectweb.asm.Opcodes.JSR
import org.objectweb.asm.Opcodes.L2D
import org.objectweb.asm.Opcodes.L2F
import org.objectweb.asm.Opcodes.L2I
import org.objectweb.asm.Opcodes.LADD
import org.objectweb.asm.Opcodes.LALOAD
import org.objectweb.asm.Opcodes.LAND
import org.objectweb.asm.Opcodes.LASTORE
import org.objectweb.asm.Opcodes.LCMP
import org.objectweb.asm.Opcodes.LCONST_0
import org.objectweb.asm.Opcodes.LCONST_1
import org.objectweb.asm.Opcodes.LDIV
import org.objectweb.asm.Opcodes.LLOAD
import org.objectweb.asm.Opcodes.LMUL
import org.objectweb.asm.Opcodes.LNEG
import org.objectweb.asm.Opcodes.LOOKUPSWITCH
import org.objectweb.asm.Opcodes.LOR
import org.objectweb.asm.Opcodes.LREM
import org.objectweb.asm.Opcodes.LRETURN
import org.objectweb.asm.Opcodes.LSHL
import org.objectweb.asm.Opcodes.LSHR
import org.objectweb.asm.Opcodes.LSTORE
import org.objectweb.asm.Opcodes.LSUB
import org.objectweb.asm.Opcodes.LUSHR
import org.objectweb.asm.Opcodes.LXOR
import org.objectweb.asm.Opcodes.MONITORENTER
import org.objectweb.asm.Opcodes.MONITOREXIT
import org.objectweb.asm.Opcodes.NEWARRAY
import org.objectweb.asm.Opcodes.NOP
import org.objectweb.asm.Opcodes.POP
import org.objectweb.asm.Opcodes.POP2
import org.objectweb.asm.Opcodes.PUTFIELD
import org.objectweb.asm.Opcodes.PUTSTATIC
import org.objectweb.asm.Opcodes.RET
import org.objectweb.asm.Opcodes.RETURN
import org.objectweb.asm.Opcodes.SALOAD
import org.objectweb.asm.Opcodes.SASTORE
import org.objectweb.asm.Opcodes.SIPUSH
import org.objectweb.asm.Opcodes.TABLESWITCH
import org.objectweb.asm.Opcodes.T_BOOLEAN
import org.objectweb.asm.Opcodes.T_BYTE
import org.objectweb.asm.Opcodes.T_CHAR
import org.objectweb.asm.Opcodes.T_DOUBLE
import org.objectweb.asm.Opcodes.T_FLOAT
import org.objectweb.asm.Opcodes.T_INT
import org.objectweb.asm.Opcodes.T_LONG
import org.objectweb.asm.Opcodes.T_SHORT
import org.objectweb.asm.util.Printer

object OpcodeHelper {
    /**
     * Sentinel for instructions with no real opcode. The value -1 matches what ASM tree nodes such
     * as labels, line numbers and frames return from getOpcode.
     */
    const val PSEUDO_OPCODE = -1
    const val PSEUDO_OPCODE_NAME = "PSEUDO"

    /**
     * Looks the name up in ASM's Printer.OPCODES array, which is indexed by opcode. The
     * PSEUDO_OPCODE check comes first because -1 would index out of bounds. Any other opcode
     * outside the array's range throws ArrayIndexOutOfBoundsException, and so does every error
     * message built through describe or nameOf.
     */
    fun nameOf(opcode: Int): String = if (opcode != PSEUDO_OPCODE) Printer.OPCODES[opcode] else PSEUDO_OPCODE_NAME

    /**
     * Gives the name and number together: describe(96) gives "IADD:96", and describe(-1) gives
     * "PSEUDO:-1".
     */
    fun describe(opcode: Int): String = "${nameOf(opcode)}:$opcode"

    /**
     * Returns the JavaType of the value an instruction produces; for local stores and typed
     * returns, that is the type of the value it consumes. Instructions that leave no typed result
     * map to JavaVoidType. Unlisted opcodes reach the else error, among them ALOAD, GETFIELD, LDC,
     * DUP and every invoke.
     */
    fun typeOf(opcode: Int): JavaType =
        when (opcode) {
            // Array stores, pops, void RETURN, jumps, switches, monitors, field stores and ATHROW
            // push no result, so they share JavaVoidType, which sizeOfType turns into zero slots.
            NOP,
            IASTORE,
            LASTORE,
            FASTORE,
            DASTORE,
            AASTORE,
            BASTORE,
            CASTORE,
            SASTORE,
            POP,
            POP2,

            RETURN,

            RET, // Deprecated

            IFEQ,
            IFNE,
            IFLT,
            IFGE,
            IFGT,
            IFLE,
            IF_ICMPEQ,
            IF_ICMPNE,
            IF_ICMPLT,
            IF_ICMPGE,
            IF_ICMPGT,
            IF_ICMPLE,
            IF_ACMPEQ,
            IF_ACMPNE,

            GOTO,
            ATHROW,
            IFNULL,
            IFNONNULL,
            MONITORENTER,
            MONITOREXIT,
            TABLESWITCH,
            LOOKUPSWITCH,
            PUTFIELD,
            PUTSTATIC,
            -> JavaVoidType

            // ACONST_NULL is the only opcode typed JavaNullType here; no other reference-producing
            // opcode is handled by typeOf.
            ACONST_NULL -> JavaNullType

            // Int covers int constants, loads, stores and arithmetic, the conversions into int,
            // and ARRAYLENGTH. It also covers LCMP, FCMPL, FCMPG, DCMPL and DCMPG, which push an
            // int -1, 0 or 1 whatever their operand type.
            ICONST_M1,
            ICONST_0,
            ICONST_1,
            ICONST_2,
            ICONST_3,
            ICONST_4,
            ICONST_5,
            BIPUSH,
            SIPUSH,
            ILOAD,
            ISTORE,
            IADD,
            ISUB,
            IMUL,
            IDIV,
            IREM,
            INEG,
            IAND,
            IOR,
            IXOR,
            NEWARRAY,
            ARRAYLENGTH,
            IALOAD,

            F2I,

            D2I,

            L2I,

            IRETURN,
            ISHL,
            ISHR,
            IUSHR,
            LCMP,
            FCMPL,
            FCMPG,
            DCMPL,
            DCMPG,
            -> JavaIntType

            // The long, float and double groups follow one pattern: constants, local loads and
            // stores, arithmetic, array loads, the conversions into that type, and the typed
            // return. LSHL, LSHR and LUSHR are long even though their shift-count operand is an
            // int.
            LCONST_0,
            LCONST_1,
            LLOAD,
            LSTORE,
            LADD,
            LSUB,
            LMUL,
            LDIV,
            LREM,
            LNEG,
            LAND,
            LOR,
            LXOR,
            LALOAD,

            I2L,

            F2L,

            D2L,

            LRETURN,
            LSHL,
            LSHR,
            LUSHR,
            -> JavaLongType

            // A conversion is typed by its target, so F2I, F2L and F2D are absent here; F2D, for
            // example, appears under JavaDoubleType.
            FCONST_0,
            FCONST_1,
            FCONST_2,
            FLOAD,
            FSTORE,
            FADD,
            FSUB,
            FMUL,
            FDIV,
            FREM,
            FALOAD,

            I2F,

            L2F,

            D2F,

            FRETURN,
            FNEG,
            -> JavaFloatType

            // Likewise D2I, D2L and D2F are typed int, long and float. DCMPL and DCMPG sit in the
            // int group because they push a comparison result.
            DCONST_0,
            DCONST_1,
            DLOAD,
            DSTORE,
            DADD,
            DSUB,
            DMUL,
            DDIV,
            DREM,
            DALOAD,

            I2D,

            L2D,

            F2D,

            DRETURN,
            DNEG,
            -> JavaDoubleType

            // The JVM uses BALOAD for both byte and boolean arrays, so a load from a boolean[] is
            // typed byte here as well.
            BALOAD,
            I2B,
            -> JavaByteType

            CALOAD,
            I2C,
            -> JavaCharType

            // JSR is listed here, so it returns JavaShortType instead of reaching the else error.
            SALOAD,
            I2S,
            JSR, // Deprecated
            -> JavaShortType

            // This should be replaced prior to analysis (see instruction normalizers)
            IINC -> error("Unexpected IINC instruction; IINC instructions should be replaced")

            else -> error("Unable to determine type for opcode: ${describe(opcode)}")
        }

    /**
     * Gives the number of local-variable or operand-stack slots a value of the type occupies. Long
     * and double take two, void takes none, and anything else, references included, takes one:
     * JavaLongType gives 2, JavaIntType 1, JavaVoidType 0.
     */
    fun sizeOfType(type: Type): Int =
        when {
            type is JavaLongType || type is JavaDoubleType -> 2
            type is JavaVoidType -> 0
            else -> 1
        }

    /**
     * Applies the same slot rule to a runtime value rather than a type. A boxed Long or Double
     * counts 2, Unit counts 0 to mirror void, and any other object, such as 3.0f or a String,
     * counts 1.
     */
    fun sizeOfObject(value: Any): Int =
        when {
            value is Long || value is Double -> 2
            value is Unit -> 0
            else -> 1
        }

    /**
     * Maps the type-code operand of NEWARRAY to an element type; T_INT, for example, gives
     * JavaIntType. Unlike BALOAD in typeOf, T_BOOLEAN keeps a boolean type, because the operand
     * tells it apart from T_BYTE. Any code outside these eight throws.
     */
    fun arrayElementTypeOf(typeCode: Int): JavaType =
        when (typeCode) {
            T_BOOLEAN -> JavaBooleanType
            T_CHAR -> JavaCharType
            T_FLOAT -> JavaFloatType
            T_DOUBLE -> JavaDoubleType
            T_BYTE -> JavaByteType
            T_SHORT -> JavaShortType
            T_INT -> JavaIntType
            T_LONG -> JavaLongType
            else -> error("Unable to determine element-type for array type-code: $typeCode")
        }

    /**
     * Returns the operator an instruction applies, without its operand type: IADD, LADD, FADD and
     * DADD all give ADDITION, so the operand type has to come from typeOf. Loads, stores,
     * conversions, returns, GOTO, switches and other unlisted opcodes reach the else error.
     */
    fun operatorOf(opcode: Int): BoneOperator =
        when (opcode) {
            IADD,
            LADD,
            FADD,
            DADD,
            -> ADDITION

            ISUB,
            LSUB,
            FSUB,
            DSUB,
            -> SUBTRACTION

            IMUL,
            LMUL,
            FMUL,
            DMUL,
            -> MULTIPLY

            IDIV,
            LDIV,
            FDIV,
            DDIV,
            -> DIVISION

            IREM,
            LREM,
            FREM,
            DREM,
            -> REMAINDER

            INEG,
            LNEG,
            FNEG,
            DNEG,
            -> UNARY_MINUS

            // The JVM has shifts only for int and long, so the shift groups have two members
            // instead of four.
            ISHL,
            LSHL,
            -> SIGNED_LEFT_SHIFT

            ISHR,
            LSHR,
            -> SIGNED_RIGHT_SHIFT

            IUSHR,
            LUSHR,
            -> UNSIGNED_RIGHT_SHIFT

            IAND,
            LAND,
            -> BITWISE_AND

            IOR,
            LOR,
            -> BITWISE_INCLUSIVE_OR

            IXOR,
            LXOR,
            -> BITWISE_EXCLUSIVE_OR

            // LCMP pushes -1, 0 or 1 for less, equal or greater, and maps to plain COMPARE.
            LCMP -> COMPARE

            // The L and G compares differ only when an operand is NaN: the L form pushes -1 and
            // the G form pushes 1. That difference is kept through the separate COMPARE_L and
            // COMPARE_G.
            FCMPL,
            DCMPL,
            -> COMPARE_L

            FCMPG,
            DCMPG,
            -> COMPARE_G

            // Each conditional jump maps to the relation under which its branch is taken. The
            // operator does not record whether the right-hand side is an implicit zero (IFEQ), an
            // implicit null (IFNULL) or a second stack value (IF_ICMPEQ, IF_ACMPEQ).
            IFEQ,
            IF_ICMPEQ,
            IF_ACMPEQ,
            IFNULL,
            -> EQUAL_TO

            IFNE,
            IF_ICMPNE,
            IF_ACMPNE,
            IFNONNULL,
            -> NOT_EQUAL_TO

            // IFLT branches when the popped int is below zero. IF_ICMPLT branches when the deeper
            // stack value is less than the top one. Both give LESS_THAN.
            IFLT,
            IF_ICMPLT,
            -> LESS_THAN

            IFGE,
            IF_ICMPGE,
            -> GREATER_THAN_OR_EQUALS

            IFGT,
            IF_ICMPGT,
            -> GREATER_THAN

            IFLE,
            IF_ICMPLE,
            -> LESS_THAN_OR_EQUALS

            // Each invoke opcode gets its own operator, matching the separate InvokeKind that
            // invokeKindOf returns for the same opcode.
            INVOKEVIRTUAL -> INVOKE_VIRTUAL

            INVOKESPECIAL -> INVOKE_SPECIAL

            INVOKESTATIC -> INVOKE_STATIC

            INVOKEINTERFACE -> INVOKE_INTERFACE

            INVOKEDYNAMIC -> INVOKE_DYNAMIC

            else -> error("Unable to determine operator for opcode: ${describe(opcode)}")
        }

    /**
     * True for the six return opcodes, void RETURN included. ATHROW also ends a method but is not
     * counted.
     */
    fun isReturn(opcode: Int): Boolean =
        when (opcode) {
            IRETURN,
            LRETURN,
            FRETURN,
            DRETURN,
            ARETURN,
            RETURN,
            -> true
            else -> false
        }

    /**
     * Uses the same set minus RETURN, so only returns that pop a value count. RET is a return in
     * neither check.
     */
    fun isReturnNonVoid(opcode: Int): Boolean =
        when (opcode) {
            IRETURN,
            LRETURN,
            FRETURN,
            DRETURN,
            ARETURN,
            -> true
            else -> false
        }

    /**
     * Only the five invoke opcodes are accepted. The error message uses nameOf rather than
     * describe, so it carries the opcode name without its number.
     */
    fun invokeKindOf(opcode: Int): InvokeKind =
        when (opcode) {
            INVOKEVIRTUAL -> VIRTUAL_KIND

            INVOKESPECIAL -> SPECIAL_KIND

            INVOKESTATIC -> STATIC_KIND

            INVOKEINTERFACE -> INTERFACE_KIND

            INVOKEDYNAMIC -> DYNAMIC_KIND

            else -> error("Unable to determine invoke-kind for opcode: ${nameOf(opcode)}")
        }
}
