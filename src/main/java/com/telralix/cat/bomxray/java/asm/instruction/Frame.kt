/*
 * Extends the ASM analysis frame so that each stack, local-variable, execute, jump-target and
 * merge operation is logged at trace level before or after it is passed to the base class. Each
 * frame carries an integer id, and its string form shows only that id, so trace lines name frames
 * by id rather than by content. Callers can observe execution through two optional callbacks that
 * run around the base execute. Two snapshot methods copy the current locals and operand stack into
 * new lists.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import mu.KotlinLogging
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.analysis.Interpreter

internal class Frame<T : FrameValue> : org.objectweb.asm.tree.analysis.Frame<T> {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    private val diagnosticHelper: DiagnosticHelper

    /**
     * Set by the caller for each instance; a frame built by copying another frame gets the id
     * passed in, not the source frame's id.
     */
    val id: Int

    constructor(diagnosticHelper: DiagnosticHelper, id: Int, numLocals: Int, maxStack: Int) : super(numLocals, maxStack) {
        this.diagnosticHelper = diagnosticHelper
        this.id = id
    }

    /**
     * Copies locals and stack from another frame through the base copy constructor but uses the id
     * passed in.
     */
    constructor(diagnosticHelper: DiagnosticHelper, id: Int, frame: org.objectweb.asm.tree.analysis.Frame<out T>) : super(frame) {
        this.diagnosticHelper = diagnosticHelper
        this.id = id
    }

    fun getLocalValues(): List<T> {
        val count = locals
        if (count == 0) return emptyList()
        val local = ArrayList<T>(count)
        for (i in 0 until count) {
            // Calls super.getLocal so the copy neither writes a trace line per slot nor applies
            // the non-null check of the override below.
            local.add(super.getLocal(i))
        }
        return local
    }

    fun getStackValues(): List<T> {
        val count = stackSize
        if (count == 0) return emptyList()
        val stack = ArrayList<T>(count)
        for (i in 0 until count) {
            // Index 0 is the bottom of the stack, so the list runs from bottom to top.
            stack.add(super.getStack(i))
        }
        return stack
    }

    override fun clearStack() {
        log.trace { "Clear stack" }
        super.clearStack()
    }

    override fun push(value: T) {
        log.trace { "Push: $value" }
        super.push(value)
    }

    override fun pop(): T {
        val value = super.pop()
        log.trace { "Pop: $value" }
        // If the popped slot holds null, this throws NullPointerException instead of returning
        // null.
        return value!!
    }

    override fun setLocal(index: Int, value: T) {
        log.trace { "Set local: $index -> $value" }
        super.setLocal(index, value)
    }

    override fun getLocal(index: Int): T {
        val value = super.getLocal(index)
        log.trace { "Get local: $index -> $value" }
        // If the local slot holds null, this throws NullPointerException.
        return value!!
    }

    var onBeforeExecute: ((AbstractInsnNode) -> Unit)? = null

    var onAfterExecute: ((AbstractInsnNode) -> Unit)? = null

    override fun execute(instruction: AbstractInsnNode, interpreter: Interpreter<T>) {
        log.trace { "Execute: ${diagnosticHelper.describe(instruction)}" }
        onBeforeExecute?.invoke(instruction)
        super.execute(instruction, interpreter)
        // Runs only after the base execute returns normally: if execute throws, the after-callback
        // is skipped, and the "after" trace line appears only when a callback is set.
        onAfterExecute?.let {
            log.trace { "After execute: ${diagnosticHelper.describe(instruction)}" }
            it(instruction)
        }
    }

    override fun initJumpTarget(opcode: Int, target: LabelNode?) {
        log.trace { "Init jump-target: ${OpcodeHelper.describe(opcode)} -> ${target?.let { diagnosticHelper.describe(it) }}" }
        super.initJumpTarget(opcode, target)
    }

    override fun merge(frame: org.objectweb.asm.tree.analysis.Frame<out T>?, interpreter: Interpreter<T>?): Boolean {
        log.trace { "Merge $this with: $frame" }
        // The base merge returns true only when this frame's values changed, which drives whether
        // the analyzer revisits successors.
        val merged = super.merge(frame, interpreter)
        if (merged) {
            log.trace { "Merge mutated frame values" }
        }
        return merged
    }

    /**
     * Variant used for subroutine returns, where localsUsed marks which locals come from the
     * subroutine frame.
     */
    override fun merge(frame: org.objectweb.asm.tree.analysis.Frame<out T>, localsUsed: BooleanArray): Boolean {
        log.trace { "Merge (subroutine) $this with: $frame; locals-used: ${localsUsed.joinToString()}" }
        val merged = super.merge(frame, localsUsed)
        if (merged) {
            log.trace { "Merge mutated frame values" }
        }
        return merged
    }

    override fun toString(): String {
        return ToStringBuilder.create(this::class)
            .add("id", id)
            .build()
    }
}
