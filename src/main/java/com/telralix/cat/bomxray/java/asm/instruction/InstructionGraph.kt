/*
 * Builds an empty, configured graph for method instruction analysis and provides helpers that add
 * typed edges to it. `prototype` sets up a directed graph that permits self-loops and parallel
 * edges. It registers the method, label, instruction and frame-value node classes and the edge
 * classes in a schema, and attaches a type index over entity classes. Each add helper creates a
 * fresh edge object, adds it between the two given nodes and returns it. Control, Throws and Data
 * edges are tagged with a prefix before insertion.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.Parameter
import com.telralix.cat.bomxray.bone.Returns
import com.telralix.cat.bomxray.bone.graph.Consumed
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.DefUse
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.bone.graph.Produced
import com.telralix.cat.bomxray.bone.graph.Scope
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.label.SpecialLabel
import com.telralix.cat.bomxray.graph.maybeAddEdgeOfType
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.TypeCollector
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.Entity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.schema.Schema
import com.telralix.cat.bomxray.graph.schema.create
import com.telralix.cat.bomxray.graph.tag.tag

import kotlin.reflect.full.isSuperclassOf

fun prototype(): MutableGraph<NodeEntity, EdgeEntity> {
  val graph = MutableGraph.create<NodeEntity, EdgeEntity> {
    directed = true
    allowSelfLoops = true
    // Each helper makes a new edge object, so the same two nodes can be joined by several edges,
    // for example a Control edge and a Data edge between two instructions.
    allowParallelEdges = true

    // Nodes are grouped as methods, labels, instructions and frame values; the edge classes
    // follow.
    schema = Schema.create {
      // methods
      node(BoneMethod::class)
      node(BoneExceptionHandler::class)
      node(LocalVariableMetadata::class)

      // labels
      node(BoneLabel::class)
      node(SentinelLabel::class)
      node(SpecialLabel::class)

      // instructions
      node(Instruction::class)
      node(LabelInstruction::class)
      node(LocationInstruction::class)
      node(FrameInstruction::class)
      node(JumpInstruction::class)
      node(ReturnInstruction::class)
      node(ThrowInstruction::class)

      // frame values
      node(ParameterFrameValue::class)
      node(ReturnTypeFrameValue::class)
      node(ExceptionFrameValue::class)
      node(NewOperationFrameValue::class)
      node(CopyOperationFrameValue::class)
      node(UnaryOperationFrameValue::class)
      node(BinaryOperationFrameValue::class)
      node(TernaryOperationFrameValue::class)
      node(NaryOperationFrameValue::class)
      node(ReturnOperationFrameValue::class)

      // edges
      edge(Parameter::class)
      edge(Returns::class)
      edge(Meta::class)
      edge(Scope::class)
      edge(Control::class)
      edge(Throws::class)
      edge(Data::class)
      edge(Creates::class)
      edge(Contains::class)
      edge(Consumed::class)
      edge(Produced::class)
      edge(Merged::class)
      edge(DefUse::class)
    }

    types = TypeIndex(
      TypeCollector.Builder().filter {
        // Keeps a class only if it is not Any and Entity is the class itself or one of its
        // superclasses. For example, Control passes and String does not.
        it != Any::class && Entity::class.isSuperclassOf(it)
      }.build()
    )
  }

  return graph
}

/**
 * The created edge is returned, so the caller can keep a reference to the exact object placed in
 * the graph.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addContainsEdge(from: NodeEntity, to: NodeEntity): Contains =
  Contains().also { edge -> addEdge(from, to, edge) }


/**
 * The tag is applied before `addEdge`, so the edge already carries `ControlTags.PREFIX` when it
 * enters the graph.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addControlEdge(from: NodeEntity, to: NodeEntity): Control =
  Control().apply { tag(ControlTags.PREFIX) }.also { edge -> addEdge(from, to, edge) }

fun MutableGraph<NodeEntity, EdgeEntity>.addCreatesEdge(from: NodeEntity, to: NodeEntity): Creates =
  Creates().also { edge -> addEdge(from, to, edge) }

/**
 * Data edges get their own prefix from `DataTags`, which keeps them apart from control-tagged
 * edges.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addDataEdge(from: NodeEntity, to: NodeEntity): Data =
  Data().apply { tag(DataTags.PREFIX) }.also { edge -> addEdge(from, to, edge) }

/**
 * Meta edges go through `maybeAddEdgeOfType` rather than `addEdge`. The new Meta object is
 * returned as created either way.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addMetaEdge(from: NodeEntity, to: NodeEntity): Meta =
  Meta().also { edge -> maybeAddEdgeOfType(from, to, edge) }

/**
 * Scope edges use the same `maybeAddEdgeOfType` path as Meta edges.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addScopeEdge(from: NodeEntity, to: NodeEntity): Scope =
  Scope().also { edge -> maybeAddEdgeOfType(from, to, edge) }

/**
 * Throws edges carry the control prefix, the same tag as Control edges, rather than a tag of their
 * own.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addThrowsEdge(from: NodeEntity, to: NodeEntity): Throws =
  Throws().apply { tag(ControlTags.PREFIX) }.also { edge ->  addEdge(from, to, edge) }
