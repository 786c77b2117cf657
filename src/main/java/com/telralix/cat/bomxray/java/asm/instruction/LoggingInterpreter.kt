/*
 * Wraps another ASM `Interpreter` so that every callback made during frame analysis is logged at a
 * configured `Level`. Each override logs its inputs, forwards the same arguments to `delegate`,
 * then logs and returns the delegate's result unchanged. The delegate alone decides the values, so
 * wrapping an interpreter does not change its results. Calls whose log text needs extra work are
 * guarded by `level.isEnabled(logger)`.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.log.Level
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.TryCatchBlockNode
import org.objectweb.asm.tree.analysis.Frame
import org.objectweb.asm.tree.analysis.Interpreter
import org.objectweb.asm.tree.analysis.Value
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * `delegate` produces every value. `diagnosticHelper` only turns instructions into readable text
 * for the log messages. The superclass is given the `Opcodes.ASM9` API level.
 */
class LoggingInterpreter<T: Value>(
    private val diagnosticHelper: DiagnosticHelper,
    private val delegate: Interpreter<T>,
    private val logger: Logger,
    private val level: Level): Interpreter<T>(Opcodes.ASM9)
{
    /**
     * Uses a logger named after this class, so output from every wrapped interpreter goes to one
     * logger.
     */
    constructor(diagnosticHelper: DiagnosticHelper, delegate: Interpreter<T>, level: Level): this(
        diagnosticHelper,
        delegate,
        LoggerFactory.getLogger(LoggingInterpreter::class.java),
        level
    )

    override fun newValue(type: Type): T {
        level.log(logger, "Create value: type={}", type)
        val result = delegate.newValue(type)
        level.log(logger, "New value: {}", result)
        return result
    }

    override fun newParameterValue(instanceMethod: Boolean, local: Int, type: Type): T {
        level.log(
            logger,
            "Create parameter value: instance-method={}, index={}, type={}",
            instanceMethod,
            local,
            type
        )
        val result = delegate.newParameterValue(instanceMethod, local, type)
        level.log(logger, "Parameter value: {}", result)
        return result
    }

    /**
     * The result is nullable and is passed through as is. An ASM interpreter may return null here,
     * for example for a void return type, and the log then shows null.
     */
    override fun newReturnTypeValue(type: Type): T? {
        level.log(logger, "Create return-type value: {}", type)
        val result = delegate.newReturnTypeValue(type)
        level.log(logger, "Return-type value: {}", result)
        return result
    }

    override fun newEmptyValue(local: Int): T {
        level.log(logger, "Create empty value: index={}", local)
        val result = delegate.newEmptyValue(local)
        level.log(logger, "Empty value: {}", result)
        return result
    }

    override fun newExceptionValue(
        tryCatchBlockNode: TryCatchBlockNode,
        handlerFrame: Frame<T>,
        exceptionType: Type
    ): T {
        level.log(logger, "Create exception value: {}", exceptionType)
        val result = delegate.newExceptionValue(tryCatchBlockNode, handlerFrame, exceptionType)
        level.log(logger, "Exception value: {}", result)
        return result
    }

    override fun newOperation(instruction: AbstractInsnNode): T {
        // `describe(instruction)` is evaluated before the log call runs. The guard skips building
        // that description when the level is off. The plain result log below it passes an existing
        // object and is left unguarded.
        if (level.isEnabled(logger))
            level.log(logger, "Process no-arg instruction: {}", diagnosticHelper.describe(instruction))
        val result = delegate.newOperation(instruction)
        level.log(logger, "No-arg value: {}", result)
        return result
    }

    override fun copyOperation(instruction: AbstractInsnNode, value: T): T {
        if (level.isEnabled(logger))
            level.log(logger, "Process copy instruction: {} {}", diagnosticHelper.describe(instruction), value)
        val result = delegate.copyOperation(instruction, value)
        level.log(logger, "Copy value: {}", result)
        return result
    }

    override fun unaryOperation(instruction: AbstractInsnNode, value: T): T? {
        if (level.isEnabled(logger))
            level.log(logger, "Process unary instruction: {} {}", diagnosticHelper.describe(instruction), value)
        val result = delegate.unaryOperation(instruction, value)
        level.log(logger, "Unary value: {}", result)
        return result
    }

    override fun binaryOperation(instruction: AbstractInsnNode, value1: T, value2: T): T? {
        if (level.isEnabled(logger)) {
            level.log(
                logger,
                "Process binary instruction: {} {}, {}",
                diagnosticHelper.describe(instruction),
                value1,
                value2
            )
        }
        val result = delegate.binaryOperation(instruction, value1, value2)
        level.log(logger, "Binary value: {}", result)
        return result
    }

    override fun ternaryOperation(instruction: AbstractInsnNode, value1: T, value2: T, value3: T): T? {
        if (level.isEnabled(logger)) {
            level.log(
                logger,
                "Process ternary instruction: {} {}, {}, {}",
                diagnosticHelper.describe(instruction),
                value1,
                value2,
                value3
            )
        }
        val result = delegate.ternaryOperation(instruction, value1, value2, value3)
        level.log(logger, "Ternary value: {}", result)
        return result
    }

    /**
     * `joinToString()` also builds a string eagerly, so it stays inside the guard. For an empty
     * operand list it yields an empty string.
     */
    override fun naryOperation(instruction: AbstractInsnNode, values: MutableList<out T>): T? {
        if (level.isEnabled(logger)) {
            level.log(
                logger,
                "Process nary instruction: {} {}",
                diagnosticHelper.describe(instruction),
                values.joinToString()
            )
        }
        val result = delegate.naryOperation(instruction, values)
        level.log(logger, "Nary value: {}", result)
        return result
    }

    /**
     * Returns nothing, so only the inputs are logged, before the call is delegated.
     */
    override fun returnOperation(instruction: AbstractInsnNode, value: T, expected: T) {
        if (level.isEnabled(logger)) {
            level.log(
                logger,
                "Process return instruction: {} {} expected {}",
                diagnosticHelper.describe(instruction),
                value,
                expected
            )
        }
        delegate.returnOperation(instruction, value, expected)
    }

    /**
     * There is no pre-call log here. A single line after the merge shows both inputs and the
     * merged result together, for example "Merge: a with b -> c".
     */
    override fun merge(value1: T, value2: T): T {
        val result = delegate.merge(value1, value2)
        level.log(logger, "Merge: {} with {} -> {}", value1, value2, result)
        return result
    }
}
