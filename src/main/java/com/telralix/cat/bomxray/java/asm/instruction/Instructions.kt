package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.ConnectivityInspector
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.asm.DiagnosticHelper

import mu.KotlinLogging

import org.objectweb.asm.tree.AbstractInsnNode

class Instructions(val graph: MutableGraph<NodeEntity, EdgeEntity>) {
  companion object {
    private val log = KotlinLogging.logger {}
  }

  private val types: TypeIndex<NodeEntity, EdgeEntity> = graph.types

  /**
   * Assumes the graph holds exactly one method; first() throws if there is none.
   */
  val method: BoneMethod by lazy { types.find(BoneMethod::class).first() }

  // -- Frame Values ---------------------------------------------------------------------------------

  /**
   * Parameters to the method.
   */
  val parameters: Sequence<ParameterFrameValue> by lazy {
    types.find(ParameterFrameValue::class).sortedBy { it.index }
  }

  /**
   * All values completed by execution of an instruction or label.
   */
  val operationValues: Sequence<OperationFrameValue> by lazy {
    types.find(OperationFrameValue::class)
  }

  /**
   * Return type of the method.
   */
  val returns: ReturnTypeFrameValue by lazy {
    // Throws on first access if the graph has no return type value.
    types.find(ReturnTypeFrameValue::class).first()
  }

  /**
   * All local variables declared or discovered, including parameters.
   */
  val localVariables: Sequence<LocalVariableMetadata> by lazy {
    types.find(LocalVariableMetadata::class)
  }

  /**
   * All exception handlers discovered within the method.
   */
  val exceptionHandlers: Sequence<BoneExceptionHandler> by lazy {
    types.find(BoneExceptionHandler::class)
  }

  // -- Labels ---------------------------------------------------------------------------------------

  /**
   * All labels within a method.
   */
  val labels: Sequence<BoneLabel> by lazy {
    types.find(BoneLabel::class).sortedBy { it.index }
  }

  /**
   * Label of the first instruction of a method.
   */
  val headLabel: BoneLabel by lazy {
    // The entry sentinel sorts among the real labels, so it is skipped to reach the first label
    // that carries instructions.
    labels.first { it != SentinelLabel.ENTRY_LABEL }
  }

  /**
   * Map of all identified labels by name.
   * Used to associate unmapped label references to the appropriate entity.
   * Backs [DiagnosticHelper] functionality.
   */
  private val namedLabels: Map<String, BoneLabel> by lazy {
    labels.associateBy { it.name }
  }

  // -- Instructions ---------------------------------------------------------------------------------

  /**
   * All instructions that make up the method.
   */
  val instructions: Sequence<Instruction> by lazy {
    types.find(Instruction::class).sortedBy { it.index }
  }

  // -- Graphs ---------------------------------------------------------------------------------------

  val values: Sequence<FrameValue> by lazy {
    types.find(FrameValue::class)
  }
  val data: Sequence<Data> by lazy {
    types.find(Data::class)
  }
  val controlFlowEdges: Sequence<ControlFlowEdge> by lazy {
    types.find(ControlFlowEdge::class)
  }

  /**
   * [DiagnosticHelper] instance, for use by consumers to describe [AbstractInsnNode]s.
   */
  val diagnosticHelper = DiagnosticHelper {
    // Looks up the label by its string form; a label missing from the map yields the text "null"
    // instead of an exception.
    namedLabels[it.toString()].toString()
  }

  /**
   * All [Merged][FrameValue]s in the method. Any value in the set will also be an entry (or
   * 'exit', for directional output) in the [mergedValueConnectivity].
   */
  private val mergedNodes: Set<FrameValue> by lazy {
    mutableSetOf<FrameValue>().apply {
      graph.types.find(Merged::class).forEach { edge ->
        graph.incidentNodes(edge).let {
          // Each Merged edge contributes both endpoints, so a value that is only ever the target
          // of a merge is still in the set; the set also removes duplicates when a value takes
          // part in several merges.
          add(it.nodeU() as FrameValue)
          add(it.nodeV() as FrameValue)
        }
      }
    }
  }

  /**
   * Sub-set of the 'main' [graph] containing only relationships between merged [FrameValue]s.
   * Each method will potentially have one of these, with occasionally several completely disparate
   * (i.e. no connections between any nodes) groupings in which to inspect [Merged] values.
   */
  private val mergedValueConnectivity: ConnectivityInspector<FrameValue, Merged> by lazy {
    // Directed, without self loops or parallel edges; each Merged edge entity is reused as the
    // subgraph edge, so its direction from nodeU to nodeV is kept.
    MutableGraph.create<FrameValue, Merged> {
      directed = true
      allowSelfLoops = false
      allowParallelEdges = false
    }.also { subgraph ->
      // Add all identified merged values as nodes in the new graph
      mergedNodes.forEach(subgraph::addNode)

      // Add all identified merged edges to the subgraph, keeping their direction
      graph.types.find(Merged::class).forEach { edge ->
        graph.incidentNodes(edge).let { nodes ->
          subgraph.addEdge(nodes.nodeU() as FrameValue, nodes.nodeV() as FrameValue, edge)
        }
      }
    }.run(::ConnectivityInspector)
  }

  // -- Helper Entity Retrieval Methods --------------------------------------------------------------

  /**
   * Get all [instructions][Instruction] associated with a given [BoneLabel].
   */
  infix fun instructionsOf(label: BoneLabel): Sequence<Instruction> {
    // Reads the type index on every call instead of the cached instructions sequence, then filters
    // by label and restores index order.
    return types
      .find(Instruction::class)
      .filter { it.block == label }
      .sortedBy { it.index }
  }

  infix fun instructionOf(instruction: AbstractInsnNode): Instruction {
    // Matches on the wrapped ASM node by equality and throws NoSuchElementException when the node
    // is not part of this method.
    return instructions.first { it.instruction == instruction }
  }

  /**
   * Get associated exception handler for a given instruction, if one exists.
   */
  infix fun exceptionHandlerOf(instruction: Instruction): BoneExceptionHandler? {
    // Sentinel targets of a Throws edge are passed over; only a real handler label is matched to a
    // BoneExceptionHandler, and first() throws if no handler has that label.
    return graph.traverseOut(Throws::class, BoneLabel::class, instruction)
      .firstNotNullOfOrNull { it.takeIf { it !is SentinelLabel } }
      ?.let { label -> exceptionHandlers.first { it.label == label } }
  }

  infix fun exceptionHandlerOf(instruction: AbstractInsnNode): BoneExceptionHandler? {
    // Fails the same way as instructionOf when the node does not belong to this method.
    return exceptionHandlerOf(instructionOf(instruction))
  }

  /**
   * Get associated local variable metadata for a given frame value entity, if it exists.
   */
  infix fun localVariableMetadataOf(value: FrameValue): LocalVariableMetadata? {
    return graph.traverseOut(Meta::class, LocalVariableMetadata::class, value).firstOrNull()
  }

  /**
   * Get label with which the [value] originated.
   */
  infix fun labelOf(value: FrameValue): BoneLabel {
    return when (value) {
      is ParameterFrameValue -> headLabel  // The "label" of all parameter values is the start label of the method

      is OperationFrameValue -> value.label

      is ExceptionFrameValue -> value.handler

      else -> error("Unable to determine label for value: $value")
    }
  }

  // -- Graph Inspection Methods -------------------------------------------------------------------------

  /**
   * Given the [value]  will find all other values that are backed by the same
   * operation(s) as the [value] during execution, either as an immediate or downstream linked [Merged] relations.
   */
  infix fun mergedConvergesWith(value: FrameValue): Set<FrameValue> {
    // Guards the connectivity lookup: a value with no Merged edge was never added to the subgraph,
    // so it is answered here with an empty set rather than passed to the inspector.
    if (value !in mergedNodes) {
      log.trace { "Provided value node [$value] not found in merged values map, returning empty set" }

      return emptySet()
    }

    // The connected set is built from the subgraph, so it covers values linked only through other
    // merged values, not just direct neighbours.
    return mergedValueConnectivity.connectedSetOf(value).also { mergedValues ->
      if (log.isTraceEnabled) {
        log.trace { "Located [${mergedValues.size}] merged value(s) for node [$value]" }

        mergedValues.forEach { log.trace { "  $it" } }
      }
    }
  }

  // -- Diagnostic/Description Helper Methods --------------------------------------------------------

  fun describe(label: BoneLabel): String {
    return when (label) {
      is SentinelLabel -> label.toString()
      else -> "$label (${label.name})"
    }
  }

  fun describe(node: NodeEntity): String {
    return when (node) {
      is Instruction -> describe(node)

      is OperationFrameValue -> describe(node)

      is FrameValue -> describe(node)

      else -> node.toString()
    }
  }

  fun describe(edge: EdgeEntity): String {
    return "$edge"
  }

  fun describe(instruction: Instruction): String {
    return "[${instruction.index}] ${ToStringBuilder.create(instruction::class)
      .add(diagnosticHelper.describe(instruction.instruction))
    }"
  }

  fun describe(operation: OperationFrameValue): String {
    return ToStringBuilder.create(operation::class)
      .add(diagnosticHelper.describe(operation.instruction))
      .apply {
        // The values section is left out when it is empty, which keeps the output short for
        // operations that take no inputs.
        if (operation.values.isNotEmpty())
          add("values", describe(operation.values))
      }
      .build()
  }

  fun describe(value: FrameValue): String {
    return when (value) {
      is OperationFrameValue -> describe(value)

      else -> "$value"
    }
  }

  fun describe(values: List<FrameValue>): String {
    return values.joinToString(", ") { f -> describe(f) }
  }
}
