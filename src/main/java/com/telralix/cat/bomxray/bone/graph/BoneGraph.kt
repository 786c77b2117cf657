/*
 * Builds an empty prototype graph for method bodies and supplies helpers that create one typed
 * edge and attach it between two nodes. The schema registers every type class from the given
 * Types, then a fixed set of value, variable, handler, expression, label, location, signature and
 * statement node classes, and eight edge classes. Control, Throws and Data edges are tagged and
 * added with addEdge. Meta and Scope edges go through maybeAddEdgeOfType instead.
 */
package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.BoneMethod
import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.expression.FieldExpression
import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.label.SpecialLabel
import com.telralix.cat.bomxray.bone.statement.ArrayStoreStatement
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.InvokeStatement
import com.telralix.cat.bomxray.bone.statement.MonitorStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.statement.ThrowStatement
import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.bone.value.ConstantValue
import com.telralix.cat.bomxray.bone.value.ExceptionValue
import com.telralix.cat.bomxray.bone.value.NullValue
import com.telralix.cat.bomxray.bone.value.ReferenceValue
import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.bone.variable.TemporaryVariable
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.TypeCollector
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.maybeAddEdgeOfType
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.Entity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.schema.Schema
import com.telralix.cat.bomxray.graph.schema.create
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.graph.tag.TaggableNode
import com.telralix.cat.bomxray.skeleton.FieldSignature
import com.telralix.cat.bomxray.skeleton.MethodParameter
import com.telralix.cat.bomxray.skeleton.MethodReturn
import com.telralix.cat.bomxray.skeleton.MethodSignature
import com.telralix.cat.bomxray.skeleton.type.Types

import kotlin.reflect.full.isSuperclassOf

/**
 * Each call builds and returns a new graph configured with this schema and type index, with no
 * nodes or edges in it yet.
 */
internal fun prototype(
    types: Types
): MutableGraph<NodeEntity, EdgeEntity> {
    return MutableGraph.create<NodeEntity, EdgeEntity> {
        // Directed, with self loops allowed, so an edge may start and end at the same node, and
        // parallel edges allowed, so the same pair of nodes may be joined by several edges, for
        // example one of each edge class.
        directed = true
        allowSelfLoops = true
        allowParallelEdges = true

        schema =
            Schema.create<NodeEntity, EdgeEntity> {
                // Type classes come first and depend on the Types passed in; the classes
                // registered after them are the same on every call.
                types.typeClasses.forEach {
                    node(it)
                }

                node(BoneValue::class)
                node(ConstantValue::class)
                node(ExceptionValue::class)
                node(NullValue::class)
                node(ReferenceValue::class)
                node(BoneVariable::class)
                node(BoneSymbol::class)
                node(LocalVariableMetadata::class)
                node(LocalVariable::class)
                node(TemporaryVariable::class)
                node(BoneExceptionHandler::class)

                node(BoneExpression::class)
                node(FieldExpression::class)
                node(StandardInvokeExpression::class)

                node(BoneLabel::class)
                node(SentinelLabel::class)
                node(SpecialLabel::class)

                node(BoneLocation::class)
                node(BoneMethod::class)
                node(FieldSignature::class)
                node(MethodSignature::class)
                node(MethodParameter::class)
                node(MethodReturn::class)

                node(BoneStatement::class)
                node(ArrayStoreStatement::class)
                node(AssignStatement::class)
                node(GotoStatement::class)
                node(IfStatement::class)
                node(InvokeStatement::class)
                node(MonitorStatement::class)
                node(ReturnStatement::class)
                node(SwitchStatement::class)
                node(ThrowStatement::class)

                edge(Meta::class)
                edge(Scope::class)
                edge(Creates::class)
                edge(Contains::class)
                edge(Control::class)
                edge(Throws::class)
                edge(Data::class)
                edge(TypeOf::class)
            }

        // The type index keeps only classes for which Entity::class.isSuperclassOf is true, which
        // includes Entity itself; Any is excluded explicitly.
        this.types =
            TypeIndex(
                TypeCollector.Builder()
                    .filter { it != Any::class && Entity::class.isSuperclassOf(it) }
                    .build())
    }
}

internal fun MutableGraph<NodeEntity, EdgeEntity>.addContainsEdge(
    source: NodeEntity, target: NodeEntity
): Contains {
    // A new Contains object is created on each call, added from source to target, and returned to
    // the caller.
    return Contains().also {
        addEdge(source, target, it)
    }
}

internal fun MutableGraph<NodeEntity, EdgeEntity>.addControlEdge(
    source: NodeEntity, target: NodeEntity
): Control {
    return Control().also {
        // Every control edge carries the PREFIX tag, set before addEdge, so the edge is already
        // tagged when it enters the graph.
        it.tag(ControlTags.PREFIX)
        addEdge(source, target, it)

        // Edges that leave a node tagged CONDITION also get BRANCH. A source that is not a
        // TaggableNode never causes BRANCH. The tag goes onto the same edge object after addEdge.
        if (source is TaggableNode && source.hasTag(ControlTags.CONDITION)) {
            it.tag(ControlTags.BRANCH)
        }
    }
}

internal fun MutableGraph<NodeEntity, EdgeEntity>.addDataEdge(
    source: NodeEntity, target: NodeEntity
): Data {
    return Data().also {
        // Data edges get DataTags.PREFIX, which keeps them apart by tag from the control family.
        it.tag(DataTags.PREFIX)
        addEdge(source, target, it)
    }
}

internal fun MutableGraph<NodeEntity, EdgeEntity>.addMetaEdge(
    source: NodeEntity, target: NodeEntity
): Meta {
    return Meta().also {
        // Goes through maybeAddEdgeOfType rather than addEdge. The new Meta object is returned
        // whatever that call does with it.
        maybeAddEdgeOfType(source, target, it)
    }
}

internal fun MutableGraph<NodeEntity, EdgeEntity>.addScopeEdge(
    source: NodeEntity, target: NodeEntity
): Scope {
    return Scope().also {
        // Same pattern as addMetaEdge: a fresh Scope object is passed to maybeAddEdgeOfType and
        // returned.
        maybeAddEdgeOfType(source, target, it)
    }
}

internal fun MutableGraph<NodeEntity, EdgeEntity>.addThrowsEdge(
    source: NodeEntity, target: NodeEntity
): Throws {
    return Throws().also {
        // Throws edges carry ControlTags.PREFIX rather than a tag of their own, so they share that
        // tag with Control edges. Unlike addControlEdge, they never receive BRANCH.
        it.tag(ControlTags.PREFIX)
        addEdge(source, target, it)
    }
}
