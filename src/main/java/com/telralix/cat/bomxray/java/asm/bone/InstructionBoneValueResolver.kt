/*
 * Turns the ASM frame values of one method into bone values, variables, expressions and
 * statements. resolveOrNull is the entry point. It caches by attaching the result to the frame
 * value, dispatches on the frame value's kind to a per-kind resolver, and passes the result
 * through merge so that values converging at control-flow joins share one variable. Side-effecting
 * instructions (jumps, switches, stores, throws, monitors, void calls, returns) become statements
 * appended to builderContext under their label, and their resolvers return null; value-producing
 * instructions return a value, spilled into a temporary unless it flows straight into a store.
 * Int-like constants take their Java type from the operand slots that consume them, which is what
 * the data-only valueDataGraph is for. frameValuesToVariables is passed in from outside and links
 * parameter and store frame values to their variables.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.bone.value.ExceptionValue
import com.telralix.cat.bomxray.bone.value.NullValue
import com.telralix.cat.bomxray.bone.value.ReferenceValue
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.bone.variable.tagTypeCompatibilityReason
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.graph.tag.tags
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.instruction.BinaryOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.CopyOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.ExceptionFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.FrameValue
import com.telralix.cat.bomxray.java.asm.instruction.Instructions
import com.telralix.cat.bomxray.java.asm.instruction.NaryOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.NewOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.OpcodeHelper
import com.telralix.cat.bomxray.java.asm.instruction.OperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.OperationKind
import com.telralix.cat.bomxray.java.asm.instruction.ParameterFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.ReturnOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.ReturnTypeFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.TernaryOperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.UnaryOperationFrameValue
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory
import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaBooleanType
import com.telralix.cat.bomxray.java.type.JavaByteType
import com.telralix.cat.bomxray.java.type.JavaCharType
import com.telralix.cat.bomxray.java.type.JavaIntType
import com.telralix.cat.bomxray.java.type.JavaNullType
import com.telralix.cat.bomxray.java.type.JavaObject
import com.telralix.cat.bomxray.java.type.JavaShortType
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaVoidType
import com.telralix.cat.bomxray.java.type.java
import com.telralix.cat.bomxray.skeleton.type.IncompatibleTypesException
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver

import mu.KLogger
import mu.KotlinLogging

import org.objectweb.asm.ConstantDynamic
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type as AsmType
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.LookupSwitchInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MultiANewArrayInsnNode
import org.objectweb.asm.tree.TableSwitchInsnNode
import org.objectweb.asm.tree.TypeInsnNode

/**
 * Holds state tied to the one Instructions graph it is given: mergedVariables and the lazily
 * extracted valueDataGraph are both derived from it and are never reset.
 */
@Suppress("LargeClass", "TooManyFunctions")
class InstructionBoneValueResolver(
    private val diagnosticHelper: DiagnosticHelper,
    private val typeFactory: JavaTypeFactory,
    private val typeCompatibilityResolver: TypeCompatibilityResolver,
    private val variableManager: BoneVariableManager,
    private val constantManager: BoneConstantManager,
    private val memberHandleFactory: MemberHandleFactory,
    private val expressionFactory: BoneExpressionFactory,
    private val statementFactory: BoneStatementFactory,
    private val invokeDynamicHandler: InvokeDynamicHandler,
    private val instructions: Instructions,
    private val builderContext: BonesBuilderContext,
    private val frameValuesToVariables: MutableMap<FrameValue, BoneVariable>
) {

    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }

    /**
     * Maps every member of a converging group to the single variable chosen for that group. The
     * entry for the whole group is filled when its first member is merged, so later members reuse
     * that variable instead of creating another temporary.
     */
    private val mergedVariables = mutableMapOf<FrameValue, BoneVariable>()

    /**
     * Restricted to value nodes and data edges, so successors() here yields only the consumers of
     * a value. It is lazy, so it is built only when the first int-like constant needs its type
     * inferred, and then reused.
     */
    private val valueDataGraph: MutableGraph<NodeEntity, EdgeEntity> by lazy {
        instructions.graph.extract(instructions.values, instructions.data)
    }

    /**
     * Results are cached through attach, so a frame value reached from several consumers is
     * translated once and its statements are emitted only once.
     */
    fun resolveOrNull(value: FrameValue): BoneValue? {
        return when {
            value.isAttached -> value.getOrNull()
            else -> {
                log.trace { "translating: ${value.textual()}" }
                // Translation must come first because merge needs the translated value's type to
                // pick a compatible type for the merged variable.
                val result = merge(value, translate(value))
                // The result is attached even when it is null, so the value is cached for later
                // calls.
                value.attach(result)
                log.trace { "result: ${result?.mnemonic ?: "null"}" }
                result
            }
        }
    }

    /**
     * Dispatches purely on the runtime class of the frame value. Any kind not listed fails
     * immediately, rather than yielding null, which is reserved for instructions that produce no
     * value.
     */
    private fun translate(value: FrameValue): BoneValue? {
        return when (value) {
            is ParameterFrameValue -> resolveParameter(value)
            is ExceptionFrameValue -> resolveException(value)
            is ReturnTypeFrameValue -> resolveReturnType(value)
            is NewOperationFrameValue -> resolveNewOperation(value)
            is CopyOperationFrameValue -> resolveCopyOperation(value)
            is UnaryOperationFrameValue -> resolveUnaryOperation(value)
            is BinaryOperationFrameValue -> resolveBinaryOperation(value)
            is TernaryOperationFrameValue -> resolveTernaryOperation(value)
            is NaryOperationFrameValue -> resolveNaryOperation(value)
            is ReturnOperationFrameValue -> resolveReturnOperation(value)
            else -> error("Unsupported value: $value")
        }
    }

    /**
     * A null value passes straight through. Otherwise, if the source belongs to a group of frame
     * values that converge, the value is replaced by the group's variable, and an assignment into
     * that variable is recorded in the source's block.
     */
    private fun merge(source: FrameValue, value: BoneValue?): BoneValue? {
        return when (value) {
            null -> null
            else -> {
                log.trace { "merging value from source $source: $value" }
                // The group variable is created at most once: the forEach below stores it under
                // every member of converges, so a later member finds it here.
                val variable = mergedVariables[source] ?: let {
                    val converges = instructions.mergedConvergesWith(source)
                    when {
                        converges.isNotEmpty() -> {
                            // An existing variable for the source is reused only when every
                            // converging value is a parameter or comes from an instruction tagged
                            // DEFINES. A single other kind of frame value forces a fresh
                            // temporary.
                            val skipTemporary = source.let {
                                when {
                                    frameValuesToVariables.containsKey(it) -> {
                                        converges.all {
                                            when {
                                                it is ParameterFrameValue -> true
                                                it is OperationFrameValue ->
                                                    instructions.instructionOf(it.instruction).hasTag(DataTags.DEFINES)
                                                else -> false
                                            }
                                        }
                                    }
                                    else -> false
                                }
                            }

                            when {
                                skipTemporary -> frameValuesToVariables.getValue(source)

                                else -> {
                                    // Combines the current value's type with the types of all
                                    // converging values. Any incompatible pair throws
                                    // IncompatibleTypesException out of the whole resolution.
                                    val (type, reasons) = resolveCompatibleType(value.type.java, converges)
                                    variableManager.createTemporary(type).also {
                                        // MERGE_TARGET on the variable and MERGE_SOURCE on each
                                        // incoming value mark the two sides of the join for later
                                        // passes.
                                        it.tag(DataTags.MERGE_TARGET)
                                        it.tagTypeCompatibilityReason(reasons)

                                        builderContext.addTemporaryVariable(it)
                                    }
                                }
                            }.also { variable ->
                                converges.forEach { mergedVariables[it] = variable }
                            }
                        }

                        else -> null
                    }
                }

                when {
                    // Callers receive the merged variable rather than the raw value, so every path
                    // through the join reads the same variable.
                    variable != null -> {
                        value.tag(DataTags.MERGE_SOURCE)

                        // Non-temporary variables reused through skipTemporary get no extra
                        // assignment here. Neither does a value that already is the variable,
                        // which would be a self-assignment.
                        if (variable != value && variable is TemporaryVariable) {
                            val block = instructions.labelOf(source)
                            builderContext.addStatement(block, statementFactory.assign(variable, value))
                        }

                        variable
                    }

                    else -> value
                }
            }
        }
    }

    /**
     * Creates one parameter variable per parameter frame value and registers it, with its
     * local-variable metadata, in builderContext. Storing it in frameValuesToVariables makes later
     * lookups return the same variable.
     */
    private fun resolveParameter(value: ParameterFrameValue): BoneVariable {
        return frameValuesToVariables[value] ?: let {
            variableManager.createParameter(value.index, value.type).also {
                val metadata = instructions.localVariableMetadataOf(value)
                builderContext.addParameterVariable(it, metadata)
                frameValuesToVariables[value] = it
            }
        }
    }

    /**
     * Wraps the caught type and its handler directly; no statement is emitted.
     */
    private fun resolveException(value: ExceptionFrameValue): ExceptionValue {
        return ExceptionValue(value.type, value.handler)
    }

    /**
     * A void return type yields no value. Any other type yields a ReferenceValue of that type.
     */
    private fun resolveReturnType(value: ReturnTypeFrameValue): ReferenceValue? {
        return when (value.type) {
            JavaVoidType -> null
            else -> ReferenceValue(value.type)
        }
    }

    /**
     * Handles instructions that take no stack operands: constants, static field reads and object
     * allocation. Each result goes through maybeDeclareTemporaryValue, so only expressions such as
     * getStatic or newInstance can end up in a temporary.
     */
    private fun resolveNewOperation(operation: NewOperationFrameValue): BoneValue? {
        val instruction = operation.instruction
        val value: BoneValue = when (val opcode = instruction.opcode) {
            ACONST_NULL -> NullValue(JavaNullType)
            // The ICONST opcodes are consecutive, so subtracting ICONST_0 yields the pushed
            // number: ICONST_M1 gives -1 and ICONST_5 gives 5. The same arithmetic is used for the
            // LCONST, FCONST and DCONST groups below.
            ICONST_M1, ICONST_0, ICONST_1, ICONST_2, ICONST_3, ICONST_4, ICONST_5 ->
                intLikeConstantOf(operation, opcode - ICONST_0)
            LCONST_0, LCONST_1 -> constantManager.longFromInt(opcode - LCONST_0)
            FCONST_0, FCONST_1, FCONST_2 -> constantManager.floatFromInt(opcode - FCONST_0)
            DCONST_0, DCONST_1 -> constantManager.doubleFromInt(opcode - DCONST_0)
            // BIPUSH and SIPUSH carry their value as the operand. That value still goes through
            // int-like typing, so a 1 consumed as a boolean becomes a boolean constant.
            BIPUSH, SIPUSH -> intLikeConstantOf(operation, (instruction as IntInsnNode).operand)
            LDC -> {
                // The Java class of the LDC operand selects the constant kind. Ints again go
                // through int-like typing, while ASM types and method handles are first converted
                // by their factories.
                when (val constant = (instruction as LdcInsnNode).cst) {
                    is Int -> intLikeConstantOf(operation, constant)
                    is Float -> constantManager.float(constant)
                    is Long -> constantManager.long(constant)
                    is Double -> constantManager.double(constant)
                    is String -> constantManager.string(constant)
                    is AsmType -> constantManager.type(typeFactory.create(constant))
                    is Handle -> constantManager.handle(memberHandleFactory.create(constant))
                    is ConstantDynamic -> TODO("Unsupported constant: ConstantDynamic")
                    else -> error("Unsupported constant: $constant (${constant?.javaClass})")
                }
            }
            GETSTATIC -> expressionFactory.getStatic(instruction as FieldInsnNode)
            NEW -> expressionFactory.newInstance(instruction as TypeInsnNode)
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.NOARG, instruction)
        }

        return maybeDeclareTemporaryValue(operation, value)
    }

    /**
     * Copy instructions emit no value of their own. Stores assign the operand to a local variable,
     * while loads and the DUP/SWAP family simply forward the operand, so those stack shuffles
     * leave no trace in the output.
     */
    private fun resolveCopyOperation(operation: CopyOperationFrameValue): BoneValue? {
        val instruction = operation.instruction
        val value = operation.value.get()
        return when (instruction.opcode) {
            ISTORE, LSTORE, FSTORE, DSTORE, ASTORE -> {
                // getValue requires that the store's variable is already registered in
                // frameValuesToVariables; otherwise it throws. An assignment is skipped when the
                // operand already is that variable.
                frameValuesToVariables.getValue(operation).also {
                    if (it != value) {
                        builderContext.addStatement(operation.label, statementFactory.assign(it, value))
                    }
                }
            }
            DUP, DUP_X1, DUP_X2, DUP2, DUP2_X1, DUP2_X2, SWAP -> value
            ILOAD, LLOAD, FLOAD, DLOAD, ALOAD -> value
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.COPY, instruction)
        }
    }

    /**
     * Handles all single-operand instructions. Value-producing opcodes return an expression,
     * possibly spilled into a temporary. Jumps, switches, static stores, throws and monitor
     * operations append a statement and return null, because they leave nothing on the stack.
     */
    private fun resolveUnaryOperation(operation: UnaryOperationFrameValue): BoneValue? {
        val instruction = operation.instruction
        // The operand is passed through maybeDeclareTemporaryValue with this operation as the
        // context. As a result, an operand expression stays inline only when this operation itself
        // flows into a store.
        val value = maybeDeclareTemporaryValue(operation, operation.value.get())
        return when (val opcode = instruction.opcode) {
            INEG, LNEG, FNEG, DNEG -> {
                maybeDeclareTemporaryValue(operation, expressionFactory.negate(OpcodeHelper.typeOf(opcode), value))
            }
            IINC -> error("Unexpected IINC instruction; IINC instructions should be replaced")
            I2L, I2F, I2D, L2I, L2F, L2D, F2I, F2L, F2D, D2I, D2L, D2F, I2B, I2C, I2S -> {
                maybeDeclareTemporaryValue(operation, expressionFactory.cast(value, OpcodeHelper.typeOf(opcode)))
            }
            // Each single-operand conditional jump is rebuilt as a boolean comparison of the
            // operand against int 0, using the jump's own opcode. The if statement keeps the
            // JumpInsnNode so it can resolve its target.
            IFEQ, IFNE, IFLT, IFGE, IFGT, IFLE -> {
                (instruction as JumpInsnNode)
                    .also {
                        val expr = expressionFactory.binary(JavaBooleanType, opcode, value, constantManager.int(0))
                        builderContext.addStatement(operation.label, statementFactory.ifStatement(it, expr))
                    }

                null
            }
            TABLESWITCH -> {
                builderContext.addStatement(
                    operation.label,
                    statementFactory.tableSwitch(instruction as TableSwitchInsnNode, value)
                )

                null
            }

            LOOKUPSWITCH -> {
                builderContext.addStatement(
                    operation.label,
                    statementFactory.lookupSwitch(instruction as LookupSwitchInsnNode, value)
                )

                null
            }

            // Returns the operand unchanged; the return statement itself is built by
            // resolveReturnOperation.
            ARETURN, IRETURN, LRETURN, FRETURN, DRETURN -> value
            PUTSTATIC -> {
                builderContext.addStatement(
                    operation.label,
                    statementFactory.putStatic(instruction as FieldInsnNode, value)
                )

                null
            }
            GETFIELD -> {
                maybeDeclareTemporaryValue(operation, expressionFactory.getField(instruction as FieldInsnNode, value))
            }
            NEWARRAY -> {
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.newPrimitiveArray(instruction as IntInsnNode, value)
                )
            }
            ANEWARRAY -> {
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.newReferenceArray(instruction as TypeInsnNode, value)
                )
            }
            ARRAYLENGTH -> {
                maybeDeclareTemporaryValue(operation, expressionFactory.arrayLength(value))
            }
            ATHROW -> {
                // The enclosing exception handler is looked up, so that the throw statement is
                // linked to the block that catches it.
                val handler = instructions.exceptionHandlerOf(instruction)
                builderContext.addStatement(operation.label, statementFactory.throwStatement(value, handler))

                null
            }
            CHECKCAST -> {
                maybeDeclareTemporaryValue(operation, expressionFactory.cast(instruction as TypeInsnNode, value))
            }
            INSTANCEOF -> {
                maybeDeclareTemporaryValue(operation, expressionFactory.instanceOf(instruction as TypeInsnNode, value))
            }
            MONITORENTER -> {
                builderContext.addStatement(operation.label, statementFactory.monitorEnter(value))

                null
            }
            MONITOREXIT -> {
                builderContext.addStatement(operation.label, statementFactory.monitorExit(value))

                null
            }
            // Rebuilt like the IFxx case above, but the comparison is against a null value instead
            // of int 0.
            IFNULL, IFNONNULL -> {
                (instruction as JumpInsnNode)
                    .also {
                        val expr = expressionFactory.binary(JavaBooleanType, opcode, value, NullValue(JavaNullType))
                        builderContext.addStatement(operation.label, statementFactory.ifStatement(it, expr))
                    }

                null
            }
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.UNARY, instruction)
        }
    }

    /**
     * Both operands are resolved before dispatch, in stack order: value1 was pushed first. For
     * array loads that means value1 is the array reference and value2 the index; for PUTFIELD,
     * value1 is the object and value2 the stored value.
     */
    private fun resolveBinaryOperation(operation: BinaryOperationFrameValue): BoneValue? {
        val instruction = operation.instruction
        val value1 = maybeDeclareTemporaryValue(operation, operation.value1.get())
        val value2 = maybeDeclareTemporaryValue(operation, operation.value2.get())
        return when (val opcode = instruction.opcode) {
            IALOAD, LALOAD, FALOAD, DALOAD, BALOAD, CALOAD, SALOAD -> {
                val arrayref = value1
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.arrayLoad(OpcodeHelper.typeOf(opcode), arrayref, value2)
                )
            }
            else -> {
                when (opcode) {
                    AALOAD -> {
                        val arrayref = value1
                        // The element type comes from the reducedType of the array reference's
                        // type. If the reference's type is not a JavaArrayType, for example a null
                        // reference, that type is used as is.
                        val type = when (val type = arrayref.type) {
                            is JavaArrayType -> type.reducedType
                            else -> type
                        }.java

                        maybeDeclareTemporaryValue(operation, expressionFactory.arrayLoad(type, arrayref, value2))
                    }

                    // Arithmetic, shift, bitwise and compare opcodes share one path: OpcodeHelper
                    // derives the result type from the opcode, and the opcode itself selects the
                    // operator.
                    IADD, LADD, FADD, DADD, ISUB, LSUB, FSUB, DSUB, IMUL, LMUL, FMUL, DMUL, IDIV, LDIV, FDIV, DDIV,
                    IREM, LREM, FREM, DREM, ISHL, LSHL, ISHR, LSHR, IUSHR, LUSHR, IAND, LAND, IOR, LOR, IXOR, LXOR,
                    LCMP, FCMPL, FCMPG, DCMPL, DCMPG, -> {
                        maybeDeclareTemporaryValue(
                            operation,
                            expressionFactory.binary(OpcodeHelper.typeOf(opcode), opcode, value1, value2)
                        )
                    }

                    // Two-operand conditional jumps become boolean comparisons of value1 against
                    // value2 and produce no stack value.
                    IF_ICMPEQ, IF_ICMPNE, IF_ICMPLT, IF_ICMPGE, IF_ICMPGT, IF_ICMPLE, IF_ACMPEQ, IF_ACMPNE -> {
                        (instruction as JumpInsnNode)
                            .also {
                                val expr = expressionFactory.binary(JavaBooleanType, opcode, value1, value2)
                                builderContext.addStatement(operation.label, statementFactory.ifStatement(it, expr))
                            }

                        null
                    }

                    PUTFIELD -> {
                        builderContext.addStatement(
                            operation.label,
                            statementFactory.putField(instruction as FieldInsnNode, value1, value2)
                        )

                        null
                    }

                    else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.BINARY, instruction)
                }
            }
        }
    }

    /**
     * Operands follow stack order: the array reference, then the index, then the value to store.
     * Every array-store opcode produces the same statement, because the element type is carried by
     * the operands.
     */
    private fun resolveTernaryOperation(operation: TernaryOperationFrameValue): BoneValue? {
        val instruction = operation.instruction
        val value1 = maybeDeclareTemporaryValue(operation, operation.value1.get())
        val value2 = maybeDeclareTemporaryValue(operation, operation.value2.get())
        val value3 = maybeDeclareTemporaryValue(operation, operation.value3.get())
        return when (instruction.opcode) {
            IASTORE, LASTORE, FASTORE, DASTORE, AASTORE, BASTORE, CASTORE, SASTORE -> {
                builderContext.addStatement(operation.label, statementFactory.arrayStore(value1, value2, value3))
                null
            }
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.TERNARY, instruction)
        }
    }

    private fun resolveNaryOperation(operation: NaryOperationFrameValue): BoneValue? {
        val instruction = operation.instruction
        // Every argument is resolved and possibly spilled before the call is built. This keeps the
        // argument temporaries' assignments ahead of the call in the block's statements.
        val values = operation.values.map { maybeDeclareTemporaryValue(operation, it.get()) }
        val value: BoneValue? = when (instruction.opcode) {
            INVOKEVIRTUAL, INVOKESPECIAL, INVOKESTATIC, INVOKEINTERFACE -> {
                expressionFactory.invoke(instruction as MethodInsnNode, values)
            }
            // The handler's result is used as returned. Only when it is a StandardInvokeExpression
            // does it go through the void check below.
            INVOKEDYNAMIC -> {
                invokeDynamicHandler.handle(operation)
            }
            MULTIANEWARRAY -> {
                maybeDeclareTemporaryValue(
                    operation,
                    expressionFactory.multiAnewArray(instruction as MultiANewArrayInsnNode, values)
                )
            }
            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.NARY, instruction)
        }

        // A standard call with a void type becomes a statement and yields null. Any other call may
        // be spilled into a temporary. All other values, including array creation, pass through
        // unchanged.
        return when (value) {
            is StandardInvokeExpression -> {
                when (value.type) {
                    JavaVoidType -> {
                        builderContext.addStatement(operation.label, statementFactory.invoke(value))
                        null
                    }
                    else -> maybeDeclareTemporaryValue(operation, value)
                }
            }
            else -> value
        }
    }

    /**
     * Whatever is returned, a return statement is always emitted. An expression is first spilled
     * into a temporary so that the return refers to a variable.
     */
    private fun resolveReturnOperation(operation: ReturnOperationFrameValue): BoneValue? {
        val instruction = operation.instruction
        val value = maybeDeclareTemporaryValue(operation, operation.value.get())
        return when (instruction.opcode) {
            ARETURN, IRETURN, LRETURN, FRETURN, DRETURN -> {
                val expected = operation.expected.get()
                // A mismatch between the returned value's type and the expected return type is
                // only traced; resolution continues with the value as given.
                if (value.type != expected.type) {
                    log.trace { "mismatched value and expected: value: ${value.type}; expected: ${expected.type}" }
                }

                val result = when (value) {
                    is BoneExpression -> {
                        // Unlike maybeDeclareTemporaryValue, this spill happens unconditionally.
                        // The temporary's assignment is added before the return statement in the
                        // same block.
                        declareTemporaryValue(operation.label, value).also {
                            builderContext.addStatement(operation.label, statementFactory.returnStatement(it))
                        }
                    }
                    else -> {
                        builderContext.addStatement(operation.label, statementFactory.returnStatement(value))
                        value
                    }
                }

                result
            }

            else -> throw diagnosticHelper.unsupportedInstruction(OperationKind.RETURN, instruction)
        }
    }

    /**
     * Creates a temporary of the value's own type, registers it with builderContext and appends
     * the assignment under the label. The caller gets back the variable, which stands in for the
     * value from then on.
     */
    private fun declareTemporaryValue(label: BoneLabel, value: BoneValue): TemporaryVariable {
        val variable = variableManager.createTemporary(value.type.java)
        builderContext.addTemporaryVariable(variable)
        builderContext.addStatement(label, statementFactory.assign(variable, value))
        return variable
    }

    // Expressions flowing directly into a local or array store are kept inline; others get a temporary.
    private fun maybeDeclareTemporaryValue(operation: OperationFrameValue, value: BoneValue): BoneValue {
        // Values that are not expressions, such as constants and variables, are never spilled.
        return when (value) {
            is BoneExpression -> {
                // Looks only at copy-operation frame values reached from this operation by data
                // edges. singleOrNull yields null when there is no such successor or more than
                // one, for example after a DUP, and in both cases the expression is spilled.
                val dataSuccessor =
                    instructions.graph.traverseOut(
                            Data::class,
                            CopyOperationFrameValue::class,
                            operation)
                        .singleOrNull()

                when {
                    dataSuccessor != null
                            && dataSuccessor.instruction.opcode in ISTORE..ASTORE
                            || dataSuccessor?.instruction?.opcode in IASTORE..SASTORE -> value

                    else -> declareTemporaryValue(operation.label, value)
                }
            }

            else -> value
        }
    }

    /**
     * Folds the types pairwise through typeCompatibilityResolver and collects every reason along
     * the way. For example, with converging types {A, B} and given A, the set is {A, B}: the fold
     * starts at A, resolves A against B, and returns that result's type. Any INCOMPATIBLE pair
     * aborts the fold.
     */
    private fun resolveCompatibleType(
        given: JavaType,
        values: Set<FrameValue>
    ): Pair<JavaType, Set<TypeCompatibilityReason>> {
        // toMutableSet keeps insertion order, with converging types first and the given type last,
        // and removes duplicates. Because given is always added, the set is never empty, so the
        // first iter.next() cannot fail.
        val types = values.map { it.type }
            .toMutableSet()
            .also { it += given }

        val reasons = mutableSetOf<TypeCompatibilityReason>()
        val iter = types.iterator()
        // A set with a single type skips the loop, so that type is returned with an empty reason
        // set.
        var type = iter.next()
        while (iter.hasNext()) {
            val comparable = iter.next()
            val result = typeCompatibilityResolver.resolve(type, comparable)
            reasons += result.reason
            when (result.reason) {
                TypeCompatibilityReason.INCOMPATIBLE -> {
                    throw IncompatibleTypesException(given, types)
                }
                else -> {
                    type = result.type.java
                }
            }
        }
        return type to reasons
    }

    @Suppress("DuplicatedCode")
    private fun intLikeConstantOf(node: FrameValue, value: Int): ConstantValue {
        log.trace { "resolving int-like constant for: value: $value from: ${node.textual()}" }
        return when (val type = resolveIntLikeTypeOf(node, value)) {
            is JavaBooleanType -> constantManager.booleanFromInt(value)
            is JavaByteType -> constantManager.byteFromInt(value)
            is JavaCharType -> constantManager.charFromInt(value)
            is JavaShortType -> constantManager.shortFromInt(value)
            is JavaIntType -> constantManager.int(value)
            else -> constantManager.int(value)
        }
    }

    /**
     * Exactly one related type is used directly and no related type defaults to int. Consumers
     * that disagree, for example one expecting boolean and another char, raise an error.
     */
    private fun resolveIntLikeTypeOf(node: FrameValue, value: Int): JavaType {
        val types = typesRelatedToFrameValue(node)
        log.trace { "determined related types: $types" }
        return when {
            types.size == 1 -> types.first()
            types.none() -> JavaIntType
            else -> error("Unable to pick an appropriate int-like type from: $types")
        }
    }

    /**
     * Collects, for each consumer of the node, the Java type that consumer declares for the
     * operand slot the node fills. Consumers that declare no type add nothing to the set.
     */
    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    private fun typesRelatedToFrameValue(node: FrameValue): Set<JavaType> {
        // The node itself is included, so that the subgraph built next contains both ends of every
        // edge that leaves the node.
        val successorFrameValues = valueDataGraph
            .successors(node)
            .plus(node)
            .toSet()

        val relevantFrameValueSubgraph = instructions.graph.subgraph(successorFrameValues, instructions.data.toSet())

        return successorFrameValues.map { frameValue ->
            when (frameValue) {
                is OperationFrameValue -> {
                    // Only edges running from this node into the consumer count. Their INDEX tag
                    // gives the operand position that the value occupies in the consumer.
                    val inEdges = relevantFrameValueSubgraph.edgesConnecting(node, frameValue)
                    when {
                        inEdges.any() -> {
                            // single() expects one data edge from this node to a given consumer.
                            // An edge without an INDEX tag yields no type.
                            val edgeConnectingFrameValue = inEdges.single() as Data
                            val index = edgeConnectingFrameValue.tags
                                .firstOrNull { it == StructureTags.INDEX }
                                ?.value
                                ?.toInt()
                            if (index != null) {
                                typeOfDataAtIndexForOperationFrameValue(frameValue, index)
                            } else {
                                null
                            }
                        }
                        else -> null
                    }
                }
                else -> null
            }
        }.filterNotNull()
            .toSet()
    }

    @Suppress("CyclomaticComplexMethod")
    private fun typeOfDataAtIndexForOperationFrameValue(operation: OperationFrameValue, index: Int): JavaType? {
        val instruction = operation.instruction
        return when {
            // CHECKCAST takes its single operand as a plain object reference, so the object type
            // is reported, not the cast target.
            index == 0 && instruction is TypeInsnNode -> {
                when (instruction.opcode) {
                    CHECKCAST -> typeFactory.create(AsmType.getType(JavaObject.descriptor))
                    else -> null
                }
            }

            // For PUTFIELD the stored value sits at index 1, after the object reference, so the
            // field descriptor gives its type. A PUTSTATIC value sits at index 0.
            instruction is FieldInsnNode -> {
                when {
                    index == 1 && instruction.opcode == PUTFIELD ||
                        index == 0 && instruction.opcode == PUTSTATIC ->
                        typeFactory.create(AsmType.getType(instruction.desc))
                    else -> null
                }
            }

            // For calls other than INVOKESTATIC, the receiver occupies index 0, so the
            // descriptor's argument list is shifted by one.
            instruction is MethodInsnNode -> {
                AsmType.getArgumentTypes(instruction.desc)
                    .let {
                        when (instruction.opcode) {
                            INVOKESTATIC -> typeFactory.create(it[index])
                            else -> typeFactory.create(it[index - 1])
                        }
                    }
            }

            // Invokedynamic has no receiver, so the index maps directly, as for INVOKESTATIC.
            instruction is InvokeDynamicInsnNode -> {
                AsmType.getArgumentTypes(instruction.desc)
                    .let { typeFactory.create(it[index]) }
            }

            else -> null
        }
    }
}
