package com.telralix.cat.bomxray.workspace.hierarchy

import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag
import com.telralix.cat.bomxray.skeleton.SkeletonAnnotation
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.Workspace

import java.util.LinkedList

class ClassHierarchyGraphBuilder(private val workspace: Workspace) {

    /** True if classes and inheritance edges should be shown. */
    var includeClasses: Boolean = true

    /** True if methods and method edges should be shown */
    var includeMethods: Boolean = true

    /** True if fields and field edges should be shown */
    var includeFields: Boolean = true

    /** True if namespaces and namespace edges should be shown */
    var includeNamespaces: Boolean = true

    /** True if inheritance relationships should be shown */
    var includeInheritance: Boolean = true

    /** True if namespace relationships should be shown */
    var includeNamespaceRelations: Boolean = true

    /** True if container nodes and container edges should be shown */
    var includeContainers: Boolean = false

    /** True if annotations and annotation edges should be shown */
    var includeAnnotations: Boolean = true

    fun build(): MutableGraph<NodeEntity, EdgeEntity> {
        val graph = prototype()
        this.workspace.entries.values.forEach { entry ->
            if (this.includeClasses) {
                // Add contain nodes and edges first top-down (if applicable)
                addClassTags(entry.klass)

                graph.addNode(entry.klass)

                // add container and edge
                if (this.includeContainers) {
                    // Several classes can share a container, so it is added only on first sight
                    // before its containment edge is drawn.
                    if (!graph.containsNode(entry.container)) {
                        graph.addNode(entry.container)
                    }
                    graph.addContainsEdge(entry.container, entry.klass)
                }

                // add fields
                if (this.includeFields) {
                    entry.klass.fields.forEach { field ->
                        graph.addNode(field)
                        graph.addMemberEdge(entry.klass, field)

                        // add annotations
                        if (this.includeAnnotations) {
                            field.annotations.forEach { annotation ->
                                if (!graph.containsNode(annotation)) {
                                    graph.addNode(annotation)
                                }
                                graph.addAnnotatesEdge(annotation, field)
                            }
                        }
                    }
                }

                // add methods
                if (this.includeMethods) {
                    entry.klass.methods.forEach { method ->
                        graph.addNode(method)
                        graph.addMemberEdge(entry.klass, method)

                        // add annotations
                        if (this.includeAnnotations) {
                            method.annotations.forEach { annotation ->
                                if (!graph.containsNode(annotation)) {
                                    graph.addNode(annotation)
                                }
                                graph.addAnnotatesEdge(annotation, method)
                            }
                        }
                    }
                }

                // add annotations if any
                if (this.includeAnnotations) {
                    entry.klass.annotations.forEach {
                        val annotation = it
                        if (!graph.containsNode(annotation)) {
                            graph.addNode(annotation)
                        }
                        graph.addAnnotatesEdge(annotation, entry.klass)
                    }
                }
            }
        }

        // since we now have all the classes/containers, link containment/inheritance edges
        this.workspace.entries.values.forEach { entry ->
            // add container containment if needed
            if (entry.klass.outerClass != null && this.includeClasses) {
                // Every outer class is assumed to be a workspace entry; a missing one throws here
                // instead of leaving the nested class unlinked.
                val container = this.workspace.entries[entry.klass.outerClass!!]!!
                graph.addMemberEdge(container.klass, entry.klass)
            }

            // if we are including inheritance and classes
            if (this.includeInheritance && this.includeClasses) {
                // add super edges
                entry.supers.forEach {
                    graph.addExtendsEdge(entry.klass, it)
                }

                // add interface edges
                entry.interfaces.forEach {
                    graph.addImplementsEdge(entry.klass, it)
                }
            }
        }

        // add annotation instance relations
        if (this.includeAnnotations) {
            // This runs after all classes exist, so each annotation can be linked to its
            // annotation class. workspace.entry is expected to resolve every annotation name.
            graph.types.find<SkeletonAnnotation>().forEach { annotation ->
                graph.addInstanceOfEdge(annotation, this.workspace.entry(annotation.name).klass)
            }
        }

        // add namespacing/packaging nodes and edges
        if (this.includeNamespaces) {
            // The keys are copied into a set so the same namespaces are reused below when the tree
            // is built.
            val namespaces = this.workspace.namespaces.keys().toSet()
            namespaces.forEach { namespaceName ->
                val namespace = NamespaceNode(namespaceName)

                // add the namespace
                graph.addNode(namespace)

                // link all classes...
                if (this.includeClasses) {
                    // Edges go only to classes, so namespaces still appear as isolated nodes when
                    // includeClasses is false.
                    this.workspace.namespaces[namespaceName].forEach {
                        graph.addNamespaceEdge(namespace, it)
                    }
                }
            }

            if (this.includeNamespaceRelations) {
                // The tree starts from the NamespaceNodes just added to the graph, so its nodes
                // line up with the ones linked to classes.
                val namespaceTree = NamespaceTree(graph.types.find())

                namespaces.forEach {
                    namespaceTree.addNamespace(it)
                }

                // reduce/remove namespaces, connecting all subnamespaces
                val rootNodes = namespaceTree.root.children.values

                rootNodes.forEach { node ->
                    buildNamespaceForRoot(node, graph)
                }
            }
        }

        return graph
    }

    private fun buildNamespaceForRoot(node: NamespaceNode, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val namespacesToAdd = LinkedList<NamespaceNode>()

        namespacesToAdd.add(node)

        // we have found the first node in the tree that forks down multiple paths
        var haveFoundForks = false

        // Walks the namespace tree from one root. Nodes above the first fork are skipped, so a
        // single-child chain such as "com" -> "com.telralix" is not added to the graph. From the
        // first fork down, every node and child is added and linked.
        while(!namespacesToAdd.isEmpty()) {
            // pop and push both work on the head of the LinkedList, so the walk is depth-first.
            val tmpNode = namespacesToAdd.pop()

            // bail early if we hit a node without children
            if (tmpNode.children.isEmpty()) {
                // This skips only this branch, so any siblings still queued are still visited.
                continue
            }

            // check to see if we have forks
            if (tmpNode.children.size > 1) {
                haveFoundForks = true

                if (!graph.containsNode(tmpNode)) {
                    graph.addNode(tmpNode)
                }
            }

            // Once a fork has been seen, the flag stays set for the rest of this root, so
            // single-child nodes below the fork are still linked.
            if (haveFoundForks) {
                if (!graph.containsNode(tmpNode)) {
                    graph.addNode(tmpNode)
                }

                tmpNode.children.values.forEach { child ->
                    if (!graph.containsNode(child)) {
                        graph.addNode(child)
                    }
                    graph.addMemberEdge(tmpNode, child)
                }

                tmpNode.children.values.forEach {
                    namespacesToAdd.push(it)
                }
            } else {
                tmpNode.children.values.forEach {
                    namespacesToAdd.push(it)
                }
            }
        }
    }

    private fun addClassTags(skeletonClass: SkeletonClass) {
        val className = skeletonClass.name.name

        if (className.contains('$')) {
            skeletonClass.tag(StructureTags.NESTED)
        }

        // A class whose name ends in "$" followed by digits (e.g. "Outer$1") is tagged anonymous;
        // "Outer$Inner" only gets NESTED, since "Inner" does not parse as an integer.
        if (className.substringAfterLast('$').toIntOrNull() != null) {
            skeletonClass.tag(StructureTags.ANONYMOUS)
        }
    }
}
