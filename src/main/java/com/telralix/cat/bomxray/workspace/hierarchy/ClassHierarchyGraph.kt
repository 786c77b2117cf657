/*
 * Builds the prototype for a directed graph whose nodes are skeleton classes, fields, methods,
 * containers, annotations and namespaces, and whose edges are typed relations between them. The
 * extension helpers below add edges to a graph made by prototype(). Each helper creates a new edge
 * object, inserts it between the given nodes and returns it. The parameter types of most helpers
 * limit which node kinds each relation may join.
 */
package com.telralix.cat.bomxray.workspace.hierarchy

import com.telralix.cat.bomxray.bone.graph.Annotates
import com.telralix.cat.bomxray.bone.graph.Contains
import com.telralix.cat.bomxray.bone.graph.Extends
import com.telralix.cat.bomxray.bone.graph.Implements
import com.telralix.cat.bomxray.bone.graph.InstanceOf
import com.telralix.cat.bomxray.bone.graph.MemberOf
import com.telralix.cat.bomxray.bone.graph.NamespaceOf
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.TypeCollector
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.Entity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.schema.Schema
import com.telralix.cat.bomxray.graph.schema.create
import com.telralix.cat.bomxray.java.skeleton.JavaClass
import com.telralix.cat.bomxray.java.skeleton.JavaField
import com.telralix.cat.bomxray.java.skeleton.JavaMethod
import com.telralix.cat.bomxray.skeleton.PhantomClass
import com.telralix.cat.bomxray.skeleton.PhantomField
import com.telralix.cat.bomxray.skeleton.PhantomMethod
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import com.telralix.cat.bomxray.skeleton.SkeletonBase
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.skeleton.SkeletonField
import com.telralix.cat.bomxray.skeleton.SkeletonMethod
import com.telralix.cat.bomxray.skeleton.SyntheticClass
import com.telralix.cat.bomxray.workspace.container.PhantomContainer
import com.telralix.cat.bomxray.workspace.container.SkeletonContainer
import kotlin.reflect.full.isSuperclassOf

fun prototype(): MutableGraph<NodeEntity, EdgeEntity> {
    return MutableGraph.create {
        // The graph is configured with no self-loops and no parallel edges, so a node pair can
        // hold at most one edge in each direction.
        directed = true
        allowSelfLoops = false
        allowParallelEdges = false
        // The schema lists the node and edge classes this graph is configured with, so a new node
        // or edge type needs an entry here to be part of it.
        schema = Schema.create {
            node(SkeletonClass::class)
            node(PhantomClass::class)
            node(SyntheticClass::class)
            node(NamespaceNode::class)
            node(SkeletonField::class)
            node(PhantomField::class)
            node(SkeletonMethod::class)
            node(PhantomMethod::class)
            node(SkeletonContainer::class)
            node(PhantomContainer::class)
            node(SkeletonAnnotation::class)
            node(JavaClass::class)
            node(JavaField::class)
            node(JavaMethod::class)
            edge(Extends::class)
            edge(Implements::class)
            edge(NamespaceOf::class)
            edge(MemberOf::class)
            edge(Contains::class)
            edge(Annotates::class)
            edge(InstanceOf::class)
        }
        // The type index is built only from classes that Entity is a superclass of, which keeps
        // unrelated types out of it.
        types = TypeIndex(
            TypeCollector.Builder()
                .filter { it != Any::class && Entity::class.isSuperclassOf(it) }
                .build()
        )
    }
}

/**
 * Runs from the subclass (source) to its superclass (target) and returns the new edge so callers
 * can keep a reference to it.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addExtendsEdge(source: SkeletonClass, target: SkeletonClass): Extends {
    return Extends().also { e ->
        addEdge(source, target, e)
    }
}

fun MutableGraph<NodeEntity, EdgeEntity>.addImplementsEdge(source: SkeletonClass, target: SkeletonClass): Implements {
    return Implements().also { e ->
        addEdge(source, target, e)
    }
}

/**
 * Unlike the class-typed helpers, both ends accept any NodeEntity, so the caller must choose the
 * right pair.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addNamespaceEdge(source: NodeEntity, target: NodeEntity): NamespaceOf {
    return NamespaceOf().also { e ->
        addEdge(source, target, e)
    }
}

/**
 * Both ends accept any NodeEntity, so nothing here checks that the source is a field or method.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addMemberEdge(source: NodeEntity, target: NodeEntity): MemberOf {
    return MemberOf().also { e ->
        addEdge(source, target, e)
    }
}

/**
 * Always runs from a container to a class it holds, never the other way.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addContainsEdge(source: SkeletonContainer, target: SkeletonClass): Contains {
    return Contains().also { e ->
        addEdge(source, target, e)
    }
}

/**
 * Points from the annotation to the element it annotates.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addAnnotatesEdge(source: SkeletonAnnotation, target: SkeletonBase): Annotates {
    return Annotates().also { e ->
        addEdge(source, target, e)
    }
}

/**
 * Stored opposite to addAnnotatesEdge: for annotation A on class C, Annotates goes A→C but
 * InstanceOf goes C→A.
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addInstanceOfEdge(source: SkeletonAnnotation, target: SkeletonBase): InstanceOf {
    return InstanceOf().also { e ->
        // the edge runs from target to source
        addEdge(target, source, e)
    }
}
