package com.telralix.cat.bomxray.java.asm.instruction

import com.google.common.collect.HashMultimap
import com.google.common.collect.Multimap
import com.google.common.collect.Sets
import com.google.common.graph.GraphBuilder
import com.google.common.graph.Graphs
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.DefUse
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.common.thread.InterruptHelper
import com.telralix.cat.bomxray.graph.ConnectivityInspector
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.reachableSubsetAStar
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.guava.MutableBasicGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.graph.tag.untag
import mu.KotlinLogging
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * A task which will analyze and apply definitions and usages of elements in the bytecode.
 */
class DefUseAnalysisTask : Task {
  private lateinit var instructions: Map<AbstractInsnNode, Instruction>

  internal lateinit var graph: MutableGraph<NodeEntity, EdgeEntity>

  /**
   * -1 means run has not set it yet; with -1 both slot loops run zero times.
   */
  private var maxLocals: Int = -1

  override fun run(context: TaskContext) {
    val builderContext = context.attributes.require<InstructionsBuilderContext>()
    instructions = builderContext.instructions
    maxLocals = builderContext.methodContext.method.maxLocals
    graph = context.attributes.require<MutableGraph<NodeEntity, EdgeEntity>>()

    val (slotToDefines, slotToUses) = identifyDefsAndUses()

    // compute edge between parameter instructions and definition instruction of frame values aliasing parameter
    val parameters = graph.types.find(ParameterFrameValue::class)
    // Each parameter counts as a definition, linked to the first instruction reached from each
    // operation on it, so its uses join the same web.
    parameters.forEach { param ->
      param.tag(DataTags.DEFINES)   // parameter definitions tagged

      // find the first instruction reached from each operation on the parameter
      val paramDefs = mutableListOf<Instruction>()
      graph.traverseOut(Data::class, OperationFrameValue::class, param).forEach { opFv ->
        graph.traverseOut(Data::class, Instruction::class, opFv).firstOrNull()?.apply { paramDefs.add(this) }
      }

      // add in edge between parameter instruction and definition
      paramDefs.forEach { paramDef ->
        graph.addEdge(param, paramDef, DefUse())
      }
    }

    // determine def-use edges between instruction defs-uses per slot
    for (slot in 0 until maxLocals) {
      log.trace(DefUseAnalysisTaskRunClosure2(slot))
      // getValue cannot fail here because identifyDefsAndUses puts an entry, possibly empty, for
      // every slot from 0 until maxLocals.
      val slotDefines = slotToDefines.getValue(slot)
      val slotUses = slotToUses.getValue(slot)
      if (slotDefines.isEmpty() && slotUses.isEmpty()) {
        continue
      }

      val defUseChains = computeDefUseChains(slotUses, slotDefines)
      defUseChains.forEach { use, def ->
        log.trace(DefUseAnalysisTaskRunClosure3x1(def, use))
        graph.addEdge(def, use, DefUse())
      }

      val parametersForSlot = parameters
        .filter(DefUseAnalysisTaskRunParameterDefinesClosure(slot, this))
        .toSet()

      // Parameters join the node set so a web that starts at a parameter, with no store in the
      // method, is still found.
      val defUseNodes = Sets.union<NodeEntity>(slotUses, Sets.union<NodeEntity>(slotDefines, parametersForSlot))
      if (defUseNodes.isNotEmpty()) {
        // construct the webs (i.e., series of multiple sets of uses with one def)
        val tempWebs = computeWebs(defUseNodes)
        log.trace(DefUseAnalysisTaskRunClosure4(slot, tempWebs))
      }
    }
  }

  private fun identifyDefsAndUses(): Pair<Map<Int, Set<Instruction>>, Map<Int, Set<Instruction>>> {
    val slotToInstructions = instructions.values
      .asSequence()
      .filter(DefUseAnalysisTaskIdentifyDefsAndUsesSlotToInstructionsClosure)
      .groupBy { it.slot }

    val slotToDefines = mutableMapOf<Int, MutableSet<Instruction>>()
    val slotToUses = mutableMapOf<Int, MutableSet<Instruction>>()

    // Slots at or above maxLocals are never visited, so their instructions are neither tagged nor
    // returned.
    for (slot in 0 until maxLocals) {
      val defines = slotToDefines.getOrPut(slot) { mutableSetOf() }
      val uses = slotToUses.getOrPut(slot) { mutableSetOf() }

      val filteredInstructions: List<Instruction>? = slotToInstructions[slot]
      filteredInstructions?.forEach { instruction ->
        when (instruction.opcode) {
          // slot use opcodes
          Opcodes.ILOAD,
          Opcodes.LLOAD,
          Opcodes.FLOAD,
          Opcodes.DLOAD,
          Opcodes.ALOAD,
          Opcodes.IALOAD,
          Opcodes.LALOAD,
          Opcodes.FALOAD,
          Opcodes.DALOAD,
          Opcodes.AALOAD,
          Opcodes.BALOAD,
          Opcodes.CALOAD,
          Opcodes.SALOAD -> {
            instruction.tag(DataTags.USES)
            uses.add(instruction)
          }
          // slot definition opcodes
          Opcodes.ISTORE,
          Opcodes.LSTORE,
          Opcodes.FSTORE,
          Opcodes.DSTORE,
          Opcodes.ASTORE,
          Opcodes.IASTORE,
          Opcodes.LASTORE,
          Opcodes.FASTORE,
          Opcodes.DASTORE,
          Opcodes.AASTORE,
          Opcodes.BASTORE,
          Opcodes.CASTORE,
          Opcodes.SASTORE -> {
            instruction.tag(DataTags.DEFINES)
            defines.add(instruction)
          }
          // IINC instructions are a conglomeration of use and define and are expected to have been replaced
          Opcodes.IINC -> error("Unexpected IINC instruction; IINC instructions should be replaced")
          else -> { /* ignore; do nothing */ }
        }
      }
    }
    return Pair(slotToDefines, slotToUses)
  }

  /**
   * Computes the def-use chains (the reaching definitions for each use) by
   * tracing the paths of each definition using A* path finding algorithm for reachability
   */
  private fun computeDefUseChains(
    slotUses: Set<Instruction>,
    slotDefines: Set<Instruction>
  ): Multimap<Instruction, Instruction> {
    // construct byte-code instruction control graph
    val instructionControlGraph = GraphBuilder
      .directed()
      .allowsSelfLoops(true)
      .build<NodeEntity>()
    val addSuccessors = DefUseAnalysisTaskComputeDefUseChainsAddSuccessorsClosure(this, instructionControlGraph)
    instructions.values.forEach(instructionControlGraph::addNode)

    // add successor edges between instruction nodes
    instructionControlGraph.nodes().forEach { addSuccessors(it, instructionControlGraph) }

    val addSuccessors2 = DefUseAnalysisTaskComputeDefUseChainsAddSuccessors2Closure(instructionControlGraph)
    val addPredecessors2 = DefUseAnalysisTaskComputeDefUseChainsAddPredecessors2Closure(instructionControlGraph)
    val addNode = DefUseAnalysisTaskComputeDefUseChainsAddNodeClosure(addSuccessors2, addPredecessors2)

    // control graph without the definitions of this slot
    val instructionsWithoutDefines = Graphs.inducedSubgraph(
      instructionControlGraph,
      Sets.difference(instructionControlGraph.nodes(), slotDefines)
    )

    // create a mutable clone of the subgraph for mutations required during a* path-finding
    val raphTrimmedSubgraph = MutableBasicGraph(instructionsWithoutDefines)

    val tempDefUse = HashMultimap.create<Instruction, Instruction>()

    // Each definition is added alone, searched from, then removed again, so the subgraph never
    // holds two definitions at once and a path stops at any other store to the slot.
    for (def in slotDefines) {
      InterruptHelper.maybeInterrupt()

      // we don't want to traverse the tree through other definitions, so add only this one into the subgraph
      addNode(def, raphTrimmedSubgraph)

      val reachableUses = raphTrimmedSubgraph.reachableSubsetAStar(
        def,
        slotUses,
        DefUseAnalysisTaskComputeDefUseChainsReachableFromDefClosure1x1(InstructionsBuilderContext.Companion)
      )
      // A use reached by several definitions gets one entry per definition, so a use can carry
      // many reaching definitions.
      for (use in slotUses) {
        // only considering uses reachable from this definition, other than itself
        if (use.index != def.index && use in reachableUses) {
          tempDefUse.put(use, def)
        }
      }

      // Removing the definition restores the trimmed subgraph before the next definition is tried;
      // without it later searches could pass through this one.
      raphTrimmedSubgraph.removeNode(def)
    }

    return tempDefUse
  }

  /**
   * Compute webs from slot def-use edges for slot use/defs
   */
  private fun computeWebs(defUseNodes: Set<NodeEntity>): Int {
    var tempWebs = 0

    val connectedSets = calculateConnectedSets(defUseNodes)

    var webNo = 1
    // Web numbers count only webs that hold an instruction; a web of parameters alone keeps its
    // node tagged with the current number, which the next valid web reuses.
    connectedSets.forEach { web: Set<NodeEntity> ->
      // only count web if it contains at least one instruction
      var valid = false

      val tempWeb = mutableSetOf<Int>()
      web.forEach { webNode ->
        if (webNode is Instruction) {
          valid = true
          tempWeb.add(webNode.index)

          // update def and use instruction tags
          if (webNode.hasTag(DataTags.DEFINES)) {
            webNode.untag(DataTags.DEFINES)
            webNode.tag(DataTags.defines(webNo))
          } else if (webNode.hasTag(DataTags.USES)) {
            webNode.untag(DataTags.USES)
            webNode.tag(DataTags.uses(webNo))
          }

        } else if (webNode is ParameterFrameValue) {
          // update parameter tags
          webNode.untag(DataTags.DEFINES)
          webNode.tag(DataTags.defines(webNo))
          // A parameter has no instruction index, so -1 stands for it in the logged web.
          tempWeb.add(PARAMETER_INSTRUCTION_INDEX)
        } else {
          error("Expected a parameter-value, but got: $webNode")
        }
      }
      if (valid) {
        log.trace(DefUseAnalysisTaskComputeWebsClosure1x2(tempWeb))
        webNo++
      }
    }
    // webNo starts at 1 and grows once per valid web, so three valid webs give 3.
    tempWebs = webNo - 1

    return tempWebs
  }

  private fun calculateConnectedSets(defUseNodes: Set<NodeEntity>): List<Set<NodeEntity>> {
    // Without any DefUse edge each node is its own set, which skips building a subgraph.
    if (graph.types.find(DefUse::class).none()) {
      // no def-use edges
      return defUseNodes.map { setOf(it) }
    }

    // Only DefUse edges among this slot's nodes are kept, so links through other slots or edge
    // kinds do not merge webs.
    val defUseSubgraph = graph.subgraph(defUseNodes, graph.types.find(DefUse::class).toSet())

    val inspector = ConnectivityInspector(defUseSubgraph)
    val connectedSets = inspector.connectedSets

    if (log.isTraceEnabled) {
      log.trace { "    connectedSets: ${connectedSets.size}" }
      connectedSets.forEach {
        log.trace(DefUseAnalysisTaskCalculateConnectedSetsClosure3x1(it))
      }
    }

    return connectedSets
  }

  companion object {
    private val log = KotlinLogging.logger {}

    private const val PARAMETER_INSTRUCTION_INDEX: Int = -1
  }
}
