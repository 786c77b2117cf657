/*
 * Serves as the ASM analysis interpreter that turns each simulated bytecode step into a FrameValue
 * and records it in the shared InstructionsBuilderContext. Every operation callback builds a value
 * carrying the instruction, its bone label from the BoneLabelManager and a JavaType chosen per
 * opcode or instruction kind, then registers it through addValue, addOperation or
 * addReturnOperation. Exception values are cached per try-catch block and exception type, and
 * merges of differing non-empty values are reported to the context while the frame keeps its first
 * value.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaVoidType
import com.telralix.cat.bomxray.java.type.java
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Opcodes.AALOAD
import org.objectweb.asm.Opcodes.ANEWARRAY
import org.objectweb.asm.Opcodes.ARETURN
import org.objectweb.asm.Opcodes.ATHROW
import org.objectweb.asm.Opcodes.CHECKCAST
import org.objectweb.asm.Opcodes.GETFIELD
import org.objectweb.asm.Opcodes.IINC
import org.objectweb.asm.Opcodes.INSTANCEOF
import org.objectweb.asm.Opcodes.NEWARRAY
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MultiANewArrayInsnNode
import org.objectweb.asm.tree.TryCatchBlockNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode
import org.objectweb.asm.tree.analysis.Frame
import org.objectweb.asm.tree.analysis.Interpreter

class InstructionInterpreter(
    private val typeFactory: JavaTypeFactory,
    private val labelManager: BoneLabelManager,
    private val builderContext: InstructionsBuilderContext
) : Interpreter<FrameValue>(Opcodes.ASM9) {
    /**
     * Keyed by block and type so repeated handler-frame computations return, and register, a
     * single ExceptionFrameValue per pair.
     */
    private val exceptionValues = mutableMapOf<Pair<TryCatchBlockNode, Type>, ExceptionFrameValue>()

    /**
     * Throws for any call, so an analysis path that reaches this callback aborts.
     */
    override fun newValue(type: Type): OperationFrameValue {
        throw UnsupportedOperationException()
    }

    override fun newParameterValue(instanceMethod: Boolean, local: Int, type: Type): FrameValue {
        return builderContext.addValue(ParameterFrameValue(instanceMethod, local, typeFactory.create(type)))
    }

    override fun newReturnTypeValue(type: Type): FrameValue? {
        val result = builderContext.addValue(ReturnTypeFrameValue(typeFactory.create(type)))
        // The value is registered even for void methods, but null is returned for them, which is
        // how ASM marks a method with no return value.
        return if (type == Type.VOID_TYPE) null else result
    }

    override fun newEmptyValue(local: Int): FrameValue {
        return EmptyFrameValue(local)
    }

    override fun newExceptionValue(tryCatchBlock: TryCatchBlockNode, handlerFrame: Frame<FrameValue>, exceptionType: Type): FrameValue {
        val key = tryCatchBlock to exceptionType
        return exceptionValues.getOrPut(key) {
            // the exception value takes the slot after all locals and stack entries of the handler frame
            val stackIndex = handlerFrame.locals + handlerFrame.stackSize
            // The scope spans the protected range from start to end label; the final flag is true
            // when the block has no exception type, which ASM uses for a handler that catches any
            // exception.
            ExceptionFrameValue(
                stackIndex, typeFactory.create(exceptionType),
                BoneScope.of(
                    labelManager[tryCatchBlock.start],
                    labelManager[tryCatchBlock.end]
                ),
                labelManager[tryCatchBlock.handler],
                tryCatchBlock.type == null
            ).apply {
                builderContext.addValue(this)
            }
        }
    }

    /**
     * apply hands back the same operation, so callers can register it and return it as the frame
     * value in one expression.
     */
    private fun appendOperation(operation: OperationFrameValue) = operation.apply {
        builderContext.addOperation(this)
    }

    override fun newOperation(instruction: AbstractInsnNode): FrameValue {
        return appendOperation(
            NewOperationFrameValue(
                instruction, labelManager[instruction],
                type = when (instruction) {
                    is LdcInsnNode -> typeFactory.create(instruction)
                    is FieldInsnNode -> typeOfInstruction(instruction)
                    is TypeInsnNode -> typeOfInstruction(instruction)
                    else -> OpcodeHelper.typeOf(instruction.opcode)
                }
            )
        )
    }

    /**
     * Loads and stores take the declared type of the matching local variable when debug metadata
     * has one, otherwise the type of the copied value.
     */
    override fun copyOperation(instruction: AbstractInsnNode, value: FrameValue): FrameValue {
        return appendOperation(
            CopyOperationFrameValue(instruction, labelManager[instruction],
                when (instruction) {
                    is VarInsnNode -> typeOfInstructionOrNull(instruction) ?: value.type
                    else -> value.type
                }, value)
        )
    }

    override fun unaryOperation(instruction: AbstractInsnNode, value: FrameValue): FrameValue {
        return appendOperation(
            UnaryOperationFrameValue(
                instruction, labelManager[instruction],
                type = when (instruction.opcode) {
                    // IINC must already have been rewritten before analysis; meeting one here
                    // stops the analysis.
                    IINC -> {
                        throw IllegalStateException("Unexpected IINC instruction; IINC instructions should be replaced")
                    }
                    ARETURN, ATHROW -> value.type
                    GETFIELD -> typeOfInstruction(instruction as FieldInsnNode)
                    // The NEWARRAY operand is a primitive type code, mapped to its element type
                    // for a one-dimensional array.
                    NEWARRAY -> JavaArrayType(OpcodeHelper.arrayElementTypeOf((instruction as IntInsnNode).operand), dimensions = 1)
                    ANEWARRAY -> JavaArrayType(typeOfInstruction(instruction as TypeInsnNode), dimensions = 1)
                    CHECKCAST, INSTANCEOF -> typeOfInstruction(instruction as TypeInsnNode)
                    else -> OpcodeHelper.typeOf(instruction.opcode)
                }, value
            )
        )
    }

    override fun binaryOperation(instruction: AbstractInsnNode, value1: FrameValue, value2: FrameValue): FrameValue {
        return appendOperation(
            BinaryOperationFrameValue(
                instruction, labelManager[instruction],
                type = when (instruction.opcode) {
                    // AALOAD's first operand is the array reference; its reducedType is used when
                    // it is a JavaArrayType, otherwise the value's own type is kept.
                    AALOAD -> value1.type.let { ((it as? JavaArrayType)?.reducedType ?: it).java }
                    else -> OpcodeHelper.typeOf(instruction.opcode)
                }, value1, value2
            )
        )
    }

    /**
     * Ternary operations are the array stores, which push nothing, so their type is void.
     */
    override fun ternaryOperation(instruction: AbstractInsnNode, value1: FrameValue, value2: FrameValue, value3: FrameValue): FrameValue {
        return appendOperation(
            TernaryOperationFrameValue(instruction, labelManager[instruction],
                JavaVoidType, value1, value2, value3)
        )
    }

    /**
     * toList stores a separate list, so the operation does not share the list passed in by the
     * analyzer.
     */
    override fun naryOperation(instruction: AbstractInsnNode, values: MutableList<out FrameValue>): FrameValue {
        return appendOperation(
            NaryOperationFrameValue(
                instruction, labelManager[instruction],
                type = when (instruction) {
                    is MethodInsnNode -> typeOfInstruction(instruction)
                    is InvokeDynamicInsnNode -> typeOfInstruction(instruction)
                    is MultiANewArrayInsnNode -> typeOfInstruction(instruction)
                    else -> OpcodeHelper.typeOf(instruction.opcode)
                }, values.toList()
            )
        )
    }

    /**
     * Typed with the expected return value rather than the returned one, and recorded apart from
     * ordinary operations.
     */
    override fun returnOperation(instruction: AbstractInsnNode, value: FrameValue, expected: FrameValue) {
        builderContext.addReturnOperation(ReturnOperationFrameValue(
            instruction, labelManager[instruction],
            expected.type,
            value, expected))
    }

    override fun merge(value1: FrameValue, value2: FrameValue): FrameValue {
        // Equal pairs and empty slots are not reported, so only real joins of two distinct values
        // reach mergeValue.
        if (value1 != value2 && value1 !is EmptyFrameValue && value2 !is EmptyFrameValue) {
            builderContext.mergeValue(value1, value2)
        }
        // Returning value1 leaves the existing frame slot as it is, so ASM's frame merge sees no
        // change for this slot.
        return value1
    }

    private fun typeOfInstructionOrNull(instruction: VarInsnNode): JavaType? {
        val label = labelManager[instruction]
        // Picks the first local-variable entry whose slot equals the instruction's variable and
        // whose scope contains the instruction's label; with no such entry the result is null.
        return builderContext.localVariableMetadata.firstOrNull {
            it.index == instruction.`var` && label in it.scope
        }.let { it?.type?.java }
    }

    /**
     * Method and invokedynamic calls are typed by the return type in their descriptor, while
     * multi-dimensional arrays and fields use the whole descriptor.
     */
    private fun typeOfInstruction(instruction: MethodInsnNode) = Type.getReturnType(instruction.desc).let { typeFactory.create(it) }
    private fun typeOfInstruction(instruction: InvokeDynamicInsnNode) = Type.getReturnType(instruction.desc).let { typeFactory.create(it) }
    private fun typeOfInstruction(instruction: MultiANewArrayInsnNode) = Type.getType(instruction.desc).let { typeFactory.create(it) }
    private fun typeOfInstruction(instruction: FieldInsnNode) = Type.getType(instruction.desc).let { typeFactory.create(it) }
    /**
     * A TypeInsnNode holds an internal class name rather than a descriptor, hence getObjectType.
     */
    private fun typeOfInstruction(instruction: TypeInsnNode) = Type.getObjectType(instruction.desc).let { typeFactory.create(it) }
}
