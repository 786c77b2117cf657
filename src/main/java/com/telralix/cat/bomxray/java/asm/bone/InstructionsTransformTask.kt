/*
 * Turns one method's byte code instructions into bones. Frame values are grouped into webs keyed
 * by slot and web index, and each web gets a single parameter or local variable of one compatible
 * type. The variables are recorded in frameValuesToVariables, which the value resolver then uses
 * to turn frame values into bone values. The method is declared next, and labels, locations, gotos
 * and returns are emitted last. The run method sets that order; the lateinit fields and the map
 * are shared state that only run fills.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.google.common.base.Stopwatch
import com.google.common.collect.HashMultimap
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.bone.variable.tagTypeCompatibilityReason
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.depthFirstIterator
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.tag.getTag
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper
import com.telralix.cat.bomxray.java.asm.instruction.FrameInstruction
import com.telralix.cat.bomxray.java.asm.instruction.FrameValue
import com.telralix.cat.bomxray.java.asm.instruction.Instruction
import com.telralix.cat.bomxray.java.asm.instruction.Instructions
import com.telralix.cat.bomxray.java.asm.instruction.JumpInstruction
import com.telralix.cat.bomxray.java.asm.instruction.LabelInstruction
import com.telralix.cat.bomxray.java.asm.instruction.LocationInstruction
import com.telralix.cat.bomxray.java.asm.instruction.OperationFrameValue
import com.telralix.cat.bomxray.java.asm.instruction.ParameterFrameValue
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.java.type.java
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode
import com.telralix.cat.bomxray.skeleton.type.IncompatibleTypesException
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityReason
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver

import mu.KotlinLogging

import org.objectweb.asm.Opcodes.GOTO
import org.objectweb.asm.Opcodes.RETURN

/**
 * A Task whose injected factories and managers are handed on to the InstructionBoneValueResolver
 * that run builds.
 */
class InstructionsTransformTask(
    private var diagnosticHelper: DiagnosticHelper,
    private var typeFactory: JavaTypeFactory,
    private val typeCompatibilityResolver: TypeCompatibilityResolver,
    private var variableManager: BoneVariableManager,
    private var constantManager: BoneConstantManager,
    private var memberHandleFactory: MemberHandleFactory,
    private var expressionFactory: BoneExpressionFactory,
    private var statementFactory: BoneStatementFactory,
    private var invokeDynamicHandler: InvokeDynamicHandler
) : Task {

    /**
     * Assigned at the start of run, so no other method may be called before run.
     */
    private lateinit var builderContext: BonesBuilderContext

    private lateinit var instructions: Instructions

    /**
     * Built only after frameValuesToVariables is filled, because it receives that map.
     */
    private lateinit var valueResolver: InstructionBoneValueResolver

    /**
     * Holds one variable for every frame value in a web. A value that belongs to two webs
     * (defining one, using another) keeps the variable of whichever web is handled later.
     */
    private val frameValuesToVariables: MutableMap<FrameValue, BoneVariable> = linkedMapOf()

    override fun run(context: TaskContext) {
        // Get the bones builder and the byte code instructions.
        builderContext = context.attributes.require<BonesBuilderContext>()
        instructions = builderContext.instructions

        // Calculate webs, declare variables and record corresponding metadata.
        val webs: HashMultimap<Pair<Int, Int>, FrameValue> = calculateWebs()
        for (web in webs.keySet()) {
            val (slot, webIndex) = web

            // Resolve the compatible type.
            val values = webs[web]
            // Throws IncompatibleTypesException, which ends the whole run, if any two types in the
            // web cannot be reconciled.
            val (type, reasons) = resolveCompatibleType(values)

            // Declare the variable.
            val variable = if (values.filterIsInstance<ParameterFrameValue>().any()) {
                val parameterFrameValue = values.
                        filterIsInstance<ParameterFrameValue>().single()
                variableManager.createParameter(parameterFrameValue.index, type).apply {
                    tagTypeCompatibilityReason(reasons)
                    val metadata = instructions.localVariableMetadataOf(parameterFrameValue)
                    builderContext.addParameterVariable(this, metadata)
                }
            } else {
                // Operation values enter webs only through slot!!, so a web without a parameter
                // always has a value with a slot here.
                val frameValueWithSlot = values.first { it.slot != null }
                variableManager.createLocal(slot, webIndex, type).apply {
                    tagTypeCompatibilityReason(reasons)
                    val metadata = instructions.localVariableMetadataOf(frameValueWithSlot)
                    builderContext.addLocalVariable(this, metadata)
                }
            }

            // Map each corresponding frame value to the same variable.
            values.forEach { frameValuesToVariables[it] = variable }
        }

        // Recursively resolve values from the operation frame values.
        valueResolver = InstructionBoneValueResolver(
            diagnosticHelper,
            typeFactory,
            typeCompatibilityResolver,
            variableManager,
            constantManager,
            memberHandleFactory,
            expressionFactory,
            statementFactory,
            invokeDynamicHandler,
            instructions,
            builderContext,
            frameValuesToVariables
        )
        // Must follow the variable declarations above, since the resolver reads the
        // frame-value-to-variable map.
        resolveValues()

        // Declare the method.
        declareMethod()

        // Process instructions.
        for (label in instructions.labels) {
            // Instructions are visited label by label, in the order the labels are listed.
            for (instruction in instructions.instructionsOf(label)) {
                processInstruction(instruction)
            }
        }
    }

    /**
     * Calculates webs and returns the frame values indexed by slot and web.
     */
    private fun calculateWebs(): HashMultimap<Pair<Int, Int>, FrameValue> {
        // Multimap.
        val webs = HashMultimap.create<Pair<Int, Int>, FrameValue>()

        // Parameters.
        instructions.parameters.forEach {
            // Parameters are keyed by their parameter index, while operation values are keyed by
            // slot.
            val (defWeb, useWeb) = defAndUseWebIndices(it)
            // A value can have a def web, a use web, both or neither. For example, slot 3 with
            // DEFINES "2" and USES "1" goes under (3,2) and (3,1), and a value with neither tag is
            // in no web.
            if (defWeb != null) {
                webs.put(it.index to defWeb, it)
            }
            if (useWeb != null) {
                webs.put(it.index to useWeb, it)
            }
        }

        // Values.
        instructions.operationValues.forEach {
            val (defWeb, useWeb) = defAndUseWebIndices(it)
            if (defWeb != null) {
                // Throws if a value carrying a web tag has no slot.
                webs.put(it.slot!! to defWeb, it)
            }
            if (useWeb != null) {
                webs.put(it.slot!! to useWeb, it)
            }
        }

        // HashMultimap stores each key/value pair only once, so a value whose def and use webs are
        // equal is stored once.
        return webs
    }

    private fun defAndUseWebIndices(value: OperationFrameValue): Pair<Int?, Int?> {
        val instruction = instructions.instructionOf(value.instruction)
        return defAndUseWebIndices(instruction)
    }

    /**
     * Reads the web indices from the DEFINES and USES tags. A tag with a null value counts as
     * absent, and a non-numeric value makes toInt throw.
     */
    private fun defAndUseWebIndices(value: SkeletonNode): Pair<Int?, Int?> {
        val defWeb = if (value.hasTag(DataTags.DEFINES)) {
            value.getTag(DataTags.DEFINES).value?.toInt()
        } else null
        val useWeb = if (value.hasTag(DataTags.USES)) {
            value.getTag(DataTags.USES).value?.toInt()
        } else null
        return defWeb to useWeb
    }

    /**
     * The same slot may be used for different purposes with different types.  Where possible, the same
     * variable is used for all usages of a web, given compatible types.
     */
    private fun resolveCompatibleType(values: Set<FrameValue>): Pair<JavaType, Set<TypeCompatibilityReason>> {
        // Resolve type compatibility.  Ordering ensured by the backing Set.
        val types = values.mapTo(linkedSetOf()) { it.type }
        // Webs exist only as multimap keys that have values, so the set is never empty and the
        // first next() succeeds.
        val reasons = linkedSetOf<TypeCompatibilityReason>()
        val iter = types.iterator()
        var type = iter.next()
        // Folds the types pairwise: for types A, B, C, resolve(A,B) gives T1 and resolve(T1,C)
        // gives T2, which is returned. Each step's reason is collected, so a single-type web
        // returns an empty reason set.
        while (iter.hasNext()) {
            val comparable = iter.next()
            val result = typeCompatibilityResolver.resolve(type, comparable)
            reasons.add(result.reason)
            if (result.reason == TypeCompatibilityReason.INCOMPATIBLE) {
                throw IncompatibleTypesException(types)
            }
            type = result.type.java
        }

        // Return the type.
        return type to reasons
    }

    /**
     * Traverses the frame values in order, resolving them to bones.
     */
    private fun resolveValues() {
        // Used only to report the elapsed time in the final trace message.
        val watch = Stopwatch.createStarted()
        log.trace {
            "Resolving byte code values to bones values, variables and statements..."
        }

        // Determine the frame value resolution order.
        val values = if (instructions.data.any()) {
            // Extract a data graph of all values.
            val valueDataGraph = instructions.graph.extract(
                instructions.values,
                instructions.data
            )

            // Extract a control graph between the entry label and all instructions.
            val instructionControlGraph = instructions.graph.extract(
                instructions.instructions + SentinelLabel.ENTRY_LABEL,
                instructions.graph.types.find<ControlFlowEdge>()
            )

            // Optimization:  Group object instances by their corresponding instruction.
            val instructionToValues = instructions.operationValues.groupBy { it.instruction }

            // With data edges present, the depth-first walk of the control graph from the entry
            // label lists values again in instruction order after all of instructions.values. A
            // value can therefore appear twice and be passed to the resolver once per occurrence.
            if (valueDataGraph.edgeCount != 0) {
                // Traverse the control graph from the entry label keeping track of labels and instructions visited.
                // Gather values adjacent to each label and instruction.
                val valuesOrderedByInstruction =
                    instructionControlGraph
                        .depthFirstIterator(SentinelLabel.ENTRY_LABEL)
                        .filter(InstructionsTransformTaskResolveValuesValuesValuesOrderedByInstructionClosure)
                        .map(InstructionsTransformTaskResolveValuesValuesValuesOrderedByInstructionClosure2)
                        .filter(InstructionsTransformTaskResolveValuesValuesValuesOrderedByInstructionClosure3(instructionToValues))
                        .flatMap(InstructionsTransformTaskResolveValuesValuesValuesOrderedByInstructionClosure4(instructionToValues))

                // Create the new ordered values sequence.
                instructions.values + valuesOrderedByInstruction
            } else {
                // With no data edges the values are resolved in their stored order.
                instructions.values
            }
        } else {
            instructions.values
        }

        // Resolve the values.
        values.forEach {
            log.trace {
                "Resolving frame value $it"
            }
            // A null result means the frame value has no bone value to record.
            val value = valueResolver.resolveOrNull(it)
            if (value != null) {
                log.trace {
                    "Resolving frame value $it to $value"
                }
                builderContext.maybeAddValue(value)
            }
        }

        log.trace {
            "... resolved byte code values to bones values, variables and statements in $watch."
        }
    }

    /**
     * Declares the method.
     */
    private fun declareMethod() {
        // Add the method.
        builderContext.addMethod(instructions.method)

        // Add local variable metadata.
        instructions.localVariables.forEach { builderContext.addLocalVariableMetadata(it) }

        // Add parameters.
        instructions.parameters.forEach {
            // check throws IllegalStateException if a parameter did not resolve to a BoneVariable.
            val value = it.get()
            check(value is BoneVariable)
            // A temporary variable is replaced by the web's variable. getValue throws if the
            // parameter was in no web.
            if (value is TemporaryVariable) {
                // If it's a temporary variable, use the one we've already got.
                builderContext.addParameter(it.index, frameValuesToVariables.getValue(it))
                // Only skips to the next parameter.
                return@forEach
            } else {
                // Use the resolved variable.
                builderContext.addParameter(it.index, value)
            }
        }

        // Add the return type.
        instructions.returns.getOrNull()?.let { builderContext.addReturnType(it) }

        // Add exceptions handlers.
        instructions.exceptionHandlers.forEach { builderContext.addExceptionHandler(it) }
    }

    /**
     * Adds labels, locations, gotos and returns of a single instruction.
     */
    private fun processInstruction(instruction: Instruction) {
        // Info.
        log.trace { "Instruction: ${instructions.describe(instruction)}" }

        // Process the instruction by its kind.
        when {
            // The branches are tested in order and the first match wins. Label, location and frame
            // instructions are matched by type before any opcode test, and an instruction that
            // matches no branch adds nothing here.
            instruction is LabelInstruction -> {
                builderContext.addLabel(instruction.label)
            }
            instruction is LocationInstruction -> {
                builderContext.addLocation(instruction.block, instruction.location)
            }
            instruction is FrameInstruction -> {
                // Ignored.
            }
            // goto
            instruction.opcode == GOTO && instruction is JumpInstruction -> {
                // Only an unconditional GOTO that is a JumpInstruction becomes a goto statement
                // here.
                builderContext.addStatement(
                    instruction.block,
                    statementFactory.gotoStatement(instruction.label)
                )
            }
            // return
            instruction.opcode == RETURN -> {
                // Only the plain RETURN opcode (void return) adds a return statement in this
                // branch.
                builderContext.addStatement(
                    instruction.block,
                    statementFactory.returnStatement()
                )
            }
        }
    }

    /**
     * One logger is shared by all instances; its trace messages are built lazily in lambdas.
     */
    companion object {
        // Logger.
        private val log = KotlinLogging.logger {}
    }
}
