/*
 * A graph node labelled "Namespace" that holds its full dotted name and its child namespaces,
 * keyed by each child's full name.
 */
package com.telralix.cat.bomxray.workspace.hierarchy

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.tag.TaggableNode

@Node(labels = [NamespaceNode.LABEL])
class NamespaceNode(
    val name: String
) : TaggableNode() {
    companion object {
        const val LABEL = "Namespace"
    }

    val children = mutableMapOf<String, NamespaceNode>()
}
