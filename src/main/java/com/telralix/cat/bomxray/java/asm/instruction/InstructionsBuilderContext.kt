/*
 * Gathers the state that an instruction builder fills in for one method while it walks ASM tree
 * nodes: the method itself, its label order, exception handlers, local-variable metadata, wrapped
 * instructions, control and exception edges, and frame values with their producers, consumers and
 * merges. init must run first, because it sets the lateinit context, label manager, method and
 * labels. addInstruction then needs the label manager to resolve labels, and both edge methods
 * look up nodes that addInstruction must already have registered. Callers read and fill the
 * exposed collections directly.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.google.common.collect.HashMultimap
import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.BoneScope
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.java.asm.MethodContext
import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager
import com.telralix.cat.bomxray.java.type.JavaType
import com.telralix.cat.bomxray.skeleton.type.Type
import mu.KotlinLogging
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FrameNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LineNumberNode

class InstructionsBuilderContext {
  companion object {
    val log = KotlinLogging.logger {}

    /**
     * Orders nodes by instruction index, with the entry label first and the exit label last.
     */
    internal fun score(node: NodeEntity): Int = when {
      // Adding one keeps the instruction at index 0 (score 1) after the entry label (score 0); any
      // other node type scores -1 and sorts before the entry.
      node is Instruction -> node.index + 1
      node == SentinelLabel.ENTRY_LABEL -> 0
      node == SentinelLabel.EXIT_LABEL -> Integer.MAX_VALUE
      else -> -1
    }
  }

  lateinit var methodContext: MethodContext
  lateinit var labelManager: BoneLabelManager

  lateinit var method: BoneMethod
  lateinit var labels: List<BoneLabel>

  /**
   * Stays -1 until a caller sets it; nothing in this class assigns it.
   */
  var maxLocals: Int = -1
  var returnType: FrameValue? = null

  val exceptionHandlers = mutableSetOf<BoneExceptionHandler>()
  val localVariableMetadata = mutableSetOf<LocalVariableMetadata>()

  /**
   * Maps each ASM node to its wrapper so that edges given as ASM nodes can be resolved; adding the
   * same node again replaces its earlier wrapper.
   */
  var instructions = mutableMapOf<AbstractInsnNode, Instruction>()

  /**
   * Being a set, an edge whose endpoints are equal to a stored one is recorded only once.
   */
  val controlEndpoints = mutableSetOf<Pair<Instruction, Instruction>>()
  val exceptionControlEndpoints = mutableSetOf<Triple<Instruction, Instruction, BoneExceptionHandler>>()
  val instructionExceptionHandlers: HashMultimap<Instruction, BoneExceptionHandler> = HashMultimap.create()

  val throwInstructionsHandled = mutableMapOf<ThrowInstruction, Boolean>()

  val values = mutableSetOf<FrameValue>()
  /**
   * Kept as a list because order matters: addReturnOperation reads the most recently added
   * operation.
   */
  val operations = mutableListOf<OperationFrameValue>()

  val valueProducers: HashMultimap<FrameValue, Instruction> = HashMultimap.create()
  val valueConsumers: HashMultimap<FrameValue, Instruction> = HashMultimap.create()
  val mergedValues: HashMultimap<FrameValue, FrameValue> = HashMultimap.create()

  fun init(context: MethodContext, labelManager: BoneLabelManager) {
    log.trace { "Init" }

    methodContext = context
    this.labelManager = labelManager

    val declaringClass = context.declaringClass
    val name = context.method.name

    method = BoneMethod(declaringClass, name, context.parameters, context.returns)
    if (context.isStatic) {
      method.tag(StructureTags.STATIC)
    }

    labels = labelManager.order
  }

  fun addExceptionHandler(
    type: JavaType,
    label: BoneLabel,
    scope: BoneScope,
    isFinally: Boolean
  ): BoneExceptionHandler {
    // The cast throws ClassCastException if the given JavaType is not also a Type.
    val handler = BoneExceptionHandler(type as Type, label, scope, isFinally)
    if (isFinally) {
      handler.tag(StructureTags.FINALLY)
    }

    log.trace { "Add exception-handler: $handler" }
    exceptionHandlers.add(handler)

    return handler
  }

  fun addLocalVariableMetadata(name: String, type: JavaType, scope: BoneScope, index: Int): LocalVariableMetadata {
    val metadata = LocalVariableMetadata(name, (type as Type), scope, index)
    log.trace { "Add local-variable: $metadata" }
    localVariableMetadata.add(metadata)

    return metadata
  }

  fun addInstruction(node: AbstractInsnNode, index: Int, block: BoneLabel): Instruction {
    // Node kind is checked before opcode, so return and ATHROW instructions are only detected for
    // nodes that are not labels, line numbers, frames or jumps.
    val instruction: Instruction = when (node) {
      is LabelNode -> LabelInstruction(node, index, block, labelManager.get(node.label))
      is LineNumberNode -> {
        val line = node.line
        // The location ties the source line to the label where that line starts.
        val location = BoneLocation(line, labelManager.get(node.start))
        LocationInstruction(node, index, block, location)
      }
      is FrameNode -> FrameInstruction(node, index, block)
      is JumpInsnNode -> JumpInstruction(node, index, block, labelManager.get(node.label))
      else -> when {
        OpcodeHelper.isReturn(node.opcode) -> ReturnInstruction(node, index, block)
        node.opcode == Opcodes.ATHROW -> ThrowInstruction(node, index, block)
        else -> Instruction(node, index, block)
      }
    }

    log.trace { "Add instruction: $instruction" }

    instructions[node] = instruction

    return instruction
  }

  fun addControlEdge(instruction: AbstractInsnNode, successor: AbstractInsnNode) {
    // getValue throws NoSuchElementException if either node was not first registered through
    // addInstruction.
    val endpoints = Pair(
      instructions.getValue(instruction),
      instructions.getValue(successor))

    log.trace { "Add control endpoints: $endpoints" }
    controlEndpoints.add(endpoints)
  }

  fun addExceptionControlEdge(instruction: AbstractInsnNode, successor: AbstractInsnNode, handler: BoneExceptionHandler) {
    val endpoints = Triple(
      instructions.getValue(instruction),
      instructions.getValue(successor),
      handler)

    log.trace { "Add exception-control endpoints: $endpoints" }
    exceptionControlEndpoints.add(endpoints)
  }

  fun addValue(value: FrameValue): FrameValue {
    log.trace { "Add value: $value" }
    values.add(value)
    return value
  }

  fun addOperation(operation: OperationFrameValue): OperationFrameValue {
    log.trace { "Add operation: $operation" }
    operations.add(operation)
    return operation
  }

  fun addReturnOperation(operation: ReturnOperationFrameValue) {
    // The last recorded operation becomes the value returned by the new return-operation
    val value = operations.last()
    // Requires at least one recorded operation (last() throws on an empty list), that it is unary,
    // and that the return opcode returns a value; otherwise the state is rejected.
    if (value !is UnaryOperationFrameValue || !OpcodeHelper.isReturnNonVoid(operation.instruction.opcode)) {
      throw IllegalStateException("Mismatched return-operation not paired with unary-operation " +
          "with non-valid *RETURN opcode")
    }

    log.trace { "Add return-operation: $operation" }
    // The argument itself is not stored: a copy with the same fields is added, with its value
    // replaced by the preceding operation. For example, after [load x] the list becomes [load x,
    // return(load x)].
    operations.add(ReturnOperationFrameValue(
      operation.instruction,
      operation.label,
      operation.type,
      value,
      operation.expected))
  }

  fun mergeValue(value1: FrameValue, value2: FrameValue) {
    log.trace(InstructionsBuilderContextMergeValueClosure(value1, value2))
    // The multimap lets value1 collect several merge partners and ignores a repeated pair; only
    // the value1-to-value2 direction is recorded.
    mergedValues.put(value1, value2)
  }
}
