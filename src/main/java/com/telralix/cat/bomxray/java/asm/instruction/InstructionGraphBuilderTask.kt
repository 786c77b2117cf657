/*
 * Builds the analysis graph for one method from the InstructionsBuilderContext held in the task
 * context's attributes, then stores the graph back under MutableGraph. run copies the context's
 * fields into lateinit properties, then records the method skeleton (sentinels, labels,
 * local-variable metadata, exception handlers), then instructions with control and
 * exception-control edges, then values and operations with data and merge edges. Recording
 * instructions fills throwInstructionsHandled, which run reads afterwards to route unhandled
 * throws to the exit label. The graph and the maps are created once per instance and never
 * cleared, so a second run adds to the same graph.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.codahale.metrics.MetricRegistry
import com.google.common.collect.HashMultimap
import com.google.common.collect.Multimap
import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.Parameter
import com.telralix.cat.bomxray.bone.Returns
import com.telralix.cat.bomxray.bone.graph.Consumed
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.bone.graph.Produced
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.GraphAttributesAware
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.type.JavaType
import mu.KLogger
import mu.KotlinLogging
import org.objectweb.asm.tree.AbstractInsnNode
import java.util.LinkedHashSet

internal class InstructionGraphBuilderTask : Task {
    /**
     * Order matters: recordInstructions must fill throwInstructionsHandled before it is read
     * below, and recordValues must see a ReturnTypeFrameValue before any return operation asks for
     * returnType.
     */
    override fun run(context: TaskContext) {
        // Stage the build context
        val buildContext = context.attributes.require(InstructionsBuilderContext::class)
        method = buildContext.method
        returnType = buildContext.returnType
        labels = buildContext.labels
        localVariableMetadata = buildContext.localVariableMetadata
        exceptionHandlers = buildContext.exceptionHandlers
        instructions = buildContext.instructions
        controlEndpoints = buildContext.controlEndpoints
        exceptionControlEndpoints = buildContext.exceptionControlEndpoints
        values = buildContext.values
        mergedValues = buildContext.mergedValues
        operations = buildContext.operations

        // Build the graph representation used for analysis
        with(graph) {
            // Metrics are attached only when the graph implementation carries attributes; other
            // graphs are built the same way without them.
            if (this is GraphAttributesAware) {
                attributes[MetricRegistry::class] = context.metrics
            }
            recordMethod()
            recordInstructions()
            recordValues()
            // Record edges from throw instructions which are not handled by any exception handler
            throwInstructionsHandled.forEach { (instruction, handled) ->
                if (!handled) {
                    // Only throws that appeared as a control successor are in the map; they start
                    // as false and become true once any exception-control edge leaves them, so a
                    // throw outside every handler ends at EXIT_LABEL.
                    addThrowsEdge(
                        from = instruction,
                        to = SentinelLabel.EXIT_LABEL,
                    ).also { edge -> edge.tag(StructureTags.LABEL_SENTINEL) }
                }
            }
            // Record exception control-flow edges
            exceptionHandlers.forEach { handler ->
                val targetInstruction = instructionsOf(handler.label).first()
                // Every instruction in every label covered by the handler's scope gets a throws
                // edge to the first instruction of the handler's label block; first() throws
                // NoSuchElementException if that block holds no instructions.
                labelsOf(handler.scope).forEach { label ->
                    instructionsOf(label).forEach { instruction ->
                        addThrowsEdge(from = instruction, to = targetInstruction)
                    }
                }
            }
        }

        // Expose the graph
        context.attributes.put(MutableGraph::class.java, graph)
    }

    /** The IR graph that is being built. */
    private val graph: MutableGraph<NodeEntity, EdgeEntity> = prototype()

    /** Internal build context. Are staged copy of [InstructionsBuilderContext]. */
    private lateinit var method: BoneMethod
    /**
     * Copied from the context and also set by recordValue; if the context already supplies one and
     * values also contain a ReturnTypeFrameValue, recordValue fails with a duplicate error.
     */
    private var returnType: FrameValue? = null
    private lateinit var labels: List<BoneLabel>
    private lateinit var localVariableMetadata: Set<LocalVariableMetadata>
    private lateinit var exceptionHandlers: Set<BoneExceptionHandler>
    private lateinit var instructions: Map<AbstractInsnNode, Instruction>
    private lateinit var controlEndpoints: Set<Pair<Instruction, Instruction>>
    /**
     * Each entry is an instruction, its successor and the handler that catches along that edge.
     */
    private lateinit var exceptionControlEndpoints: Set<Triple<Instruction, Instruction, BoneExceptionHandler>>
    private lateinit var values: Set<FrameValue>
    /**
     * Each key/value pair becomes a Merged edge from the key to the value.
     */
    private lateinit var mergedValues: Multimap<FrameValue, FrameValue>
    private lateinit var operations: List<OperationFrameValue>

    /**
     * Lazily scans every instruction on each call and yields those whose block is the label, in
     * the map's iteration order.
     */
    private fun instructionsOf(label: BoneLabel) =
        instructions.values.asSequence()
            .filter { instruction -> instruction.block == label }

    /** Representation of a throw instruction handled status. */
    private val throwInstructionsHandled = mutableMapOf<ThrowInstruction, Boolean>()

    /** Mapping of instructions to exception handlers.*/
    private val instructionExceptionHandlers = HashMultimap.create<Instruction, BoneExceptionHandler>()

    /** Counter of control edges. Used to preserve control flow order when recording control edges. */
    private var controlCounter = 0

    /** Flag used to indicate if [Consumed] and [Produced] edges should be included in the graph. */
    private var includeProducedAndConsumedEdges: Boolean = false

    /** Mapping of values to the instructions producing them. */
    private val valueProducers = HashMultimap.create<FrameValue, Instruction>()

    /** Mapping of values to the instructions consuming them. */
    private val valueConsumers = HashMultimap.create<FrameValue, Instruction>()

    /**
     * Builds the chain method → ENTRY_LABEL → first label and last label → EXIT_LABEL, tagging
     * each label with its position; labels.first and labels.last need at least one label, and an
     * empty list makes labels.last() throw.
     */
    private fun recordMethod() {
        with(graph) {
            // Method and pseudo-nodes
            addNode(method)
            addNode(SentinelLabel.ENTRY_LABEL)
            addControlEdge(method, SentinelLabel.ENTRY_LABEL)
                .tag(StructureTags.LABEL_SENTINEL)
            labels.forEachIndexed { index, label ->
                label.tag(StructureTags.index(index))
                addNode(label)
                if (index == 0) {
                    addControlEdge(SentinelLabel.ENTRY_LABEL, label)
                        .tag(StructureTags.LABEL_SENTINEL)
                }
            }
            addNode(SentinelLabel.EXIT_LABEL)
            addControlEdge(labels.last(), SentinelLabel.EXIT_LABEL)
                .tag(StructureTags.LABEL_SENTINEL)
            // Declare local variable metadata
            localVariableMetadata.forEach { metadata -> recordLocalVariableMetadata(metadata) }
            // Declare exception handlers
            exceptionHandlers.forEach { handler -> recordExceptionHandler(handler) }
        }
    }

    /** Labels contained in the given scope, in label order. */
    private fun labelsOf(scope: BoneScope): Set<BoneLabel> =
        labels.filterTo(LinkedHashSet()) { label -> scope.contains(label) }

    /**
     * The metadata is owned by the method through a contains edge and linked to every label in its
     * scope by LOCAL-tagged scope edges, in label order.
     */
    private fun recordLocalVariableMetadata(metadata: LocalVariableMetadata) {
        metadata.tag(StructureTags.index(metadata.index), StructureTags.scope(metadata.scope))
        graph.addNode(metadata)
        graph.addContainsEdge(method, metadata)
        labelsOf(metadata.scope).forEach { label ->
            graph.addScopeEdge(metadata, label)
                .tag(StructureTags.LOCAL)
        }
    }

    /**
     * Matches on slot index; at ENTRY_LABEL the scope check is skipped, so parameters find their
     * metadata whatever its scope. With several matches the first in set iteration order wins.
     */
    private fun findLocalVariableMetadata(label: BoneLabel, index: Int) =
        localVariableMetadata
            .find { metadata ->
                index == metadata.index && (
                    label == SentinelLabel.ENTRY_LABEL
                        || label in metadata.scope
                    )
            }

    /**
     * Returns null when the value has no slot. If no metadata matches the value's label and slot
     * but the label starts an exception handler, it falls back to metadata with that slot index or
     * with the handler's scope.
     */
    private fun findLocalVariableMetadata(value: OperationFrameValue) =
        with(value) {
            // Only values with a local-variable slot have metadata
            slot?.let { slot ->
                findLocalVariableMetadata(label, slot)
                    ?: exceptionHandlers.find { it.label == label }
                        ?.let { exceptionHandler ->
                            localVariableMetadata
                                .find { metadata ->
                                    metadata.index == slot // Has same local-variable index
                                        || metadata.scope == exceptionHandler.scope // Is same scope as exception handler
                                }
                        }
            }
        }

    /**
     * A finally handler is matched by its flag alone, ignoring the type; first throws
     * NoSuchElementException when no handler in the scope matches.
     */
    private fun findExceptionHandler(type: JavaType, scope: BoneScope, finally: Boolean) =
        exceptionHandlers.first { handler ->
            handler.scope == scope && (if (finally) handler.finally else handler.type == type)
        }

    /**
     * The handler contains its own label and gets EXCEPTION-tagged scope edges to every label it
     * covers.
     */
    private fun recordExceptionHandler(handler: BoneExceptionHandler) {
        handler.tag(StructureTags.scope(handler.scope), StructureTags.label(handler.label))
        graph.addNode(handler)
        graph.addContainsEdge(handler, handler.label)
        labelsOf(handler.scope).forEach { label ->
            graph.addScopeEdge(handler, label)
                .tag(StructureTags.EXCEPTION)
        }
    }

    /**
     * All instruction nodes are added before any edges between them. Control edges go before
     * exception-control edges, so a throw first registered as false by putIfAbsent can then be
     * overwritten with true.
     */
    private fun recordInstructions() {
        instructions.values.forEach { instruction ->
            recordInstruction(instruction)
        }
        // Control edges
        controlEndpoints.forEach { (instruction, successor) ->
            recordControlEdge(instruction, successor)
        }
        // Exception-control edges
        exceptionControlEndpoints.forEach { (instruction, successor, handler) ->
            recordExceptionControlEdge(instruction, successor, handler)
        }
    }

    /**
     * The instruction with index 0 also gets a direct edge from ENTRY_LABEL, alongside the
     * ENTRY_LABEL → first label edge from recordMethod.
     */
    private fun recordInstruction(instruction: Instruction) {
        instruction.tag(StructureTags.index(instruction.index), StructureTags.block(instruction.block))
        graph.addNode(instruction)
        if (instruction.index == 0) {
            // Record initial control edge
            graph.addControlEdge(SentinelLabel.ENTRY_LABEL, instruction)
                .tag(StructureTags.LABEL_SENTINEL)
        }
        // Only label, jump and return instructions get extra edges here; other kinds get just
        // their node.
        when (instruction) {
            is LabelInstruction -> graph.addCreatesEdge(instruction, instruction.label)
            is JumpInstruction -> {
                graph.addControlEdge(instruction, instruction.label)
                    .tag(StructureTags.LABEL_JUMP)
            }
            is ReturnInstruction -> {
                graph.addControlEdge(instruction, SentinelLabel.EXIT_LABEL)
                    .tag(StructureTags.LABEL_SENTINEL)
            }
        }
    }

    /**
     * Each control edge is tagged with a running order; for example the first three endpoints
     * recorded get order 0, 1 and 2, following the iteration order of controlEndpoints.
     */
    private fun recordControlEdge(instruction: Instruction, successor: Instruction) {
        graph.addControlEdge(
            from = instruction,
            to = successor,
        ).also { edge -> edge.tag(StructureTags.order(controlCounter++)) }

        when {
            // Record label-head edges
            instruction is LabelInstruction -> {
                // A label instruction's successor is also linked from the label itself, marking
                // the head of that label's block.
                graph.addControlEdge(instruction.label, successor)
                    .tag(StructureTags.LABEL_HEAD)
            }
            // Record throw instructions which exist at node
            successor is ThrowInstruction -> throwInstructionsHandled.putIfAbsent(successor, false)
        }
    }

    private fun recordExceptionControlEdge(instruction: Instruction, successor: Instruction, handler: BoneExceptionHandler) {
        // Exception-handler edges.
        // 1. Some of these are already represented in the instructions, when a control-flow edge
        // leads to an exception handler. Register these for future reference
        // 2. Add edge from throw instructions to handler label
        instructionExceptionHandlers.put(instruction, handler)
        // The when above takes only its first matching branch, so a throw whose predecessor is a
        // label instruction is not registered there; here any throw with an exception-control edge
        // is linked to the handler label and marked handled.
        if (instruction is ThrowInstruction) {
            graph.addThrowsEdge(instruction, handler.label)
            // Mark this throw instruction as being (at least partially) handled
            throwInstructionsHandled[instruction] = true
        }
    }

    /**
     * Values are recorded before operations so that a return operation can find returnType; merge
     * edges come last, once both ends have been added as nodes.
     */
    private fun recordValues() {
        values.forEach { value ->
            recordValue(value)
        }
        operations.forEach { operation ->
            recordOperation(operation)
        }
        // Value-merge edges
        mergedValues.forEach { from, to ->
            graph.addEdge(from, to, Merged())
        }
    }

    /**
     * Each value kind links to a different owner: parameters and the return-type value to the
     * method, exception values to their handler; any other kind fails.
     */
    private fun recordValue(value: FrameValue) {
        when (value) {
            is ParameterFrameValue -> {
                // Reference parameter with original slot
                value.tag(StructureTags.index(value.slot))
                // The node carries the raw slot, while the Parameter edge below carries the
                // value's index, which can differ from the slot.
                graph.addNode(value)
                // Tag parameters of static methods
                if (!value.instanceMethod) {
                    value.tag(StructureTags.STATIC)
                }
                // Reference parameter with sanitized index
                graph.addEdge(
                    value,
                    method,
                    Parameter().apply { tag(StructureTags.index(value.index)) },
                )
                // Reference local variable metadata, if present
                findLocalVariableMetadata(SentinelLabel.ENTRY_LABEL, value.slot)
                    ?.let { metadata -> graph.addMetaEdge(value, metadata) }
            }
            is ReturnTypeFrameValue -> {
                graph.addNode(value)
                // Reference method-return-type
                graph.addEdge(
                    value,
                    method,
                    Returns(),
                )
                // Record return-type value
                if (returnType != null) {
                    // Only one return-type value is allowed per build.
                    error("Duplicate return-type value: $value")
                }
                returnType = value
            }
            is ExceptionFrameValue -> {
                value.tag(StructureTags.index(value.slot), StructureTags.scope(value.scope))
                graph.addNode(value)
                // The handler is found by scope plus either the finally flag or the exception
                // type.
                val handler = findExceptionHandler(value.type, value.scope, value.finally)
                graph.addContainsEdge(handler, value)
            }
            else -> error("Unhandled value: $value")
        }
    }

    /**
     * Links an operation to its instruction, its metadata, the return type and its operand values.
     */
    private fun recordOperation(operation: OperationFrameValue) {
        operation.tag(StructureTags.block(operation.label))
        graph.addNode(operation)
        // Register relevant local-variable metadata in a secondary linkage
        operation.slot?.also { slot ->
            operation.tag(StructureTags.index(slot))
        }
        // Metadata lookup uses the operation's label and slot, with the handler fallback from
        // findLocalVariableMetadata.
        findLocalVariableMetadata(operation)
            ?.also { metadata -> graph.addMetaEdge(operation, metadata) }
        // Register value-producer (always a single instruction)
        valueProducers.put(operation, instructions.getValue(operation.instruction))
        // Register value-consumers (always one or more instructions)
        operation.values.forEach { value ->
            valueConsumers.put(value, instructions.getValue(operation.instruction))
        }
        // Reference opcode instruction with value-operation
        val OpcodeInstruction = instructions.getValue((operation).instruction)
        // The data edge to the opcode instruction is skipped only for unary operations whose
        // opcode returns a non-void value; every other operation, including non-unary returns,
        // gets it.
        if (operation !is UnaryOperationFrameValue || !OpcodeHelper.isReturnNonVoid((operation).instruction.opcode)) {
            graph.addDataEdge(
                from = operation,
                to = OpcodeInstruction,
            )
        }
        // A return operation depends on the ReturnTypeFrameValue recorded by recordValue; with
        // none recorded it fails with a missing-value error.
        if (operation is ReturnOperationFrameValue) {
            graph.addDataEdge(
                from = returnType ?: error("Missing return-type value"),
                to = operation,
            )
        }
        // Reference value-operation with consumed values
        operation.values.forEachIndexed { index, value ->
            if (includeProducedAndConsumedEdges) {
                // When enabled, each operand value gets a Consumed edge to the opcode instruction.
                graph.addEdge(
                    value,
                    OpcodeInstruction,
                    Consumed(),
                )
            }
            // Operand data edges keep operand order: for an operation with values [a, b], a is
            // tagged index 0 and b index 1.
            graph.addDataEdge(
                from = value,
                to = operation,
            ).tag(StructureTags.index(index))
        }
        if (includeProducedAndConsumedEdges) {
            // When enabled, the instruction gets a Produced edge to the operation it yields.
            graph.addEdge(
                OpcodeInstruction,
                operation,
                Produced(),
            )
        }
    }

    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }
}
