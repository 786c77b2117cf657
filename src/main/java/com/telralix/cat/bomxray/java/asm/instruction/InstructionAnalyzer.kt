/*
 * Extends ASM's dataflow Analyzer so that analysing a method also mirrors its instructions,
 * try-catch handlers, local variables and control-flow edges into an InstructionsBuilderContext.
 * analyze first runs init, which fills the index and handler maps and registers everything with
 * the label manager and builder, and only then starts the base analysis. While that runs, the base
 * class calls newFrame and the two edge hooks, which turn instruction indexes back into nodes and
 * record edges in the builder. Because init refuses to run twice, each instance can analyse only
 * one method.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.codahale.metrics.MetricRegistry
import com.google.common.base.Stopwatch
import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.common.metrics.counter
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.MethodContext
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.JavaTypesFactory
import mu.KotlinLogging
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.LocalVariableNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TryCatchBlockNode
import org.objectweb.asm.tree.analysis.Analyzer
import org.objectweb.asm.tree.analysis.Interpreter

/**
 * Takes the interpreter for the base Analyzer; every other dependency is used by the setup step or
 * by the analysis callbacks.
 */
class InstructionAnalyzer (
    private val metrics: MetricRegistry,
    private val diagnosticHelper: DiagnosticHelper,
    private val methodContextFactory: MethodContextFactory,
    private var typeFactory: JavaTypeFactory,
    private val labelManager: BoneLabelManager,
    private val builderContext: InstructionsBuilderContext,
    interpreter: Interpreter<FrameValue>
) : Analyzer<FrameValue>(interpreter) {

    /**
     * Assigned once by init; the edge callbacks read it, so it must be set before the base
     * analysis starts.
     */
    internal lateinit var methodContext: MethodContext

    /**
     * Shared by both newFrame overloads, so every frame of the analysis gets a distinct,
     * increasing id starting at 0.
     */
    private var frameCounter = 0

    /**
     * Maps each node to its position in the method's InsnList, for example the third node to 2;
     * filled before analysis and used for trace output and for resolving handler positions.
     */
    private val instructionIndexes = mutableMapOf<AbstractInsnNode, Int>()
    /**
     * Links each try-catch block to the handler built for it, so exception edges can be tagged
     * with that handler.
     */
    private val exceptionHandlers = mutableMapOf<TryCatchBlockNode, BoneExceptionHandler>()

    /**
     * Setup must come before super.analyze, because the base analysis calls the edge hooks, which
     * depend on the maps that setup fills.
     */
    override fun analyze(owner: String, method: MethodNode): Array<org.objectweb.asm.tree.analysis.Frame<FrameValue>> {
        log.trace { "Analyzing $owner.${method.name}${method.desc}" }

        // Initialize the MethodContext for this method
        init(methodContextFactory.create(owner, method))

        val watch = Stopwatch.createStarted()
        val result = super.analyze(owner, method)
        log.trace { "Analysis complete; $watch" }

        return result
    }

    private fun init(context: MethodContext) {
        // A second call throws IllegalStateException, so analysing another method needs a new
        // instance.
        check(!this::methodContext.isInitialized) { "Already initialized" }

        log.trace { "Initializing ${context.method.name}" }

        // Initialize the method context and subcomponents
        methodContext = context
        // The label manager is initialised first because the builder context receives it and the
        // detect steps resolve labels through it.
        labelManager.init(context)
        builderContext.init(context, labelManager)

        // Detect and store instructions
        detectInstructions(context.method.instructions)
        // Detect and store exception handlers
        context.method.tryCatchBlocks?.let {
            // A method with a null try-catch list simply gets no handlers and no counter
            // increments.
            detectExceptionHandlers(it)
        }
        // Detect local variable information
        context.method.localVariables?.let {
            // Local variable tables can be absent, in which case no variable metadata is recorded.
            detectLocalVariables(it)
        }

        // Trace the instruction list in a nicely formatted manner, in label (block) order
        if (log.isTraceEnabled) {
            // Skipped unless trace logging is on, since it walks every label and instruction.
            describeInstructions()
        }
    }

    /**
     * Fills instructionIndexes and then registers each instruction with the builder in list order,
     * together with its label.
     */
    private fun detectInstructions(instructions: InsnList) {
        // LinkedHashMap to maintain insertion order (for accurate indexes)
        instructions.asSequence()
            // Translate instructions to index-based Pair for map conversion
            .mapIndexed { index, instruction -> instruction to index }
            // Build LinkedHashMap (via MutableMap interface) preserving insertion/iteration order
            .toMap(instructionIndexes)

        // Initialize instructions in the bone instruction builder
        instructionIndexes.forEach { (instruction, index) ->
            // Adjust instruction-level counters
            metrics.counter<InstructionAnalyzer>("instruction").inc()
            // One counter per opcode name, alongside the overall instruction counter.
            metrics.counter<InstructionAnalyzer>("opcode", OpcodeHelper.nameOf(instruction.opcode)).inc()

            // Build bone instruction
            builderContext.addInstruction(instruction, index, labelManager.get(instruction))
        }
    }

    /**
     * Handlers are built before analysis so that newControlFlowExceptionEdge can find them by
     * their try-catch block.
     */
    private fun detectExceptionHandlers(tryCatchBlocks: List<TryCatchBlockNode>) {
        val trycatchCounter = metrics.counter<InstructionAnalyzer>("trycatch")

        tryCatchBlocks.forEach {
            // Adjust trycatch counter
            trycatchCounter.inc()

            // null type is a "finally" block
            val type: JavaType = if (it.type != null) {
                // The catch type is an internal class name, so it is wrapped as an object type
                // before being resolved.
                typeFactory.create(Type.getObjectType(it.type))
            } else {
                // A catch-all block has no declared type, so Throwable is used and the handler is
                // flagged as finally.
                JavaTypesFactory.THROWABLE_TYPE
            }

            // Create bone label from ASM instruction
            val label = labelManager.get(it.handler)

            // Build scope from label to end-label
            val scope = BoneScope.of(
                labelManager.get(it.start),
                labelManager.get(it.end)
            )

            // Copy definition to bone builder and retain built BoneExceptionHandler
            val handler = builderContext.addExceptionHandler(
                type,
                label,
                scope,
                // "finally" blocks can assign to non-throwable specified types (e.g. "catch (Throwable) {}"
                isFinally = it.type == null
            )

            // Keep handler indexed tryCatchBlock for usage when intepreting instructions/controlflow
            exceptionHandlers[it] = handler
        }
    }

    /**
     * Each variable's type comes from its descriptor and its scope runs from its start label to
     * its end label; the slot index is passed through unchanged.
     */
    private fun detectLocalVariables(localVariables: List<LocalVariableNode>) {
        val localvariableCounter = metrics.counter<InstructionAnalyzer>("localvariable")

        localVariables.forEach {
            // Adjust local variable counter
            localvariableCounter.inc()

            // Resolve JavaType of variable
            val type = typeFactory.create(Type.getType(it.desc))
            val label = labelManager.get(it.start)
            // Build scope from label to end-label
            val scope = BoneScope.of(
                label,
                labelManager.get(it.end)
            )

            // Store local variable metadata in builder context
            builderContext.addLocalVariableMetadata(it.name, type, scope, it.index)
        }
    }

    /**
     * Yields "[null]" as the prefix for a node that is not in instructionIndexes.
     */
    private fun AbstractInsnNode.describe(): String {
        return "[${instructionIndexes[this]}] ${diagnosticHelper.describe(this)}"
    }

    /**
     * Lists instructions grouped under each label, in the label manager's order.
     */
    private fun describeInstructions() {
        log.trace { "Instructions:" }
        labelManager.order.forEach {
            log.trace { "  $it:" }
            labelManager.instructions(it!!).forEach {
                log.trace { "    ${it.describe()}" }
            }
        }
    }

    override fun newFrame(numLocals: Int, numStack: Int): org.objectweb.asm.tree.analysis.Frame<FrameValue> {
        // Creates this package's Frame type rather than ASM's, with the next id.
        val result = Frame<FrameValue>(diagnosticHelper, frameCounter++, numLocals, numStack)
        log.trace { "New frame: $result; locals: $numLocals, stack: $numStack" }

        return result
    }

    override fun newFrame(frame: org.objectweb.asm.tree.analysis.Frame<out FrameValue>): org.objectweb.asm.tree.analysis.Frame<FrameValue> {
        // Copy variant: the base analysis uses it to duplicate an existing frame, and each copy
        // also gets its own id.
        val result = Frame<FrameValue>(diagnosticHelper, frameCounter++, frame)
        if (log.isTraceEnabled) {
            log.trace { "New frame: $result; copied from: $frame" }
            result.getLocalValues().forEachIndexed { index, value -> log.trace { "  local[$index]: $value" } }
            result.getStackValues().forEachIndexed { index, value -> log.trace { "  stack[$index]: $value" } }
        }
        return result
    }

    /**
     * The base analysis reports edges by index, so both ends are turned back into nodes before
     * reaching the builder.
     */
    override fun newControlFlowEdge(instructionIndex: Int, successorIndex: Int) {
        val instruction = methodContext.getInstruction(instructionIndex)
        val successor = methodContext.getInstruction(successorIndex)

        log.trace { "New control-flow edge: ${instruction.describe()} -> ${successor.describe()}" }

        builderContext.addControlEdge(instruction, successor)
    }

    override fun newControlFlowExceptionEdge(instructionIndex: Int, tryCatchBlock: TryCatchBlockNode): Boolean {
        val instruction = methodContext.getInstruction(instructionIndex)
        val successor = methodContext.getInstruction(
            // Resolve the index of the handler label instruction
            instructionIndexes.getValue(tryCatchBlock.handler)
        )

        // Present for every block processed by detectExceptionHandlers; otherwise getValue throws.
        val handler = exceptionHandlers.getValue(tryCatchBlock)

        log.trace { "New control-flow exception edge: ${instruction.describe()} -> ${successor.describe()}; handler: $handler" }

        builderContext.addExceptionControlEdge(instruction, successor, handler)

        // Returning true tells the base Analyzer to take this exception edge into account in the
        // dataflow analysis.
        return true
    }

    companion object {
        private val log = KotlinLogging.logger {  }
    }
}
