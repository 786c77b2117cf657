package com.telralix.cat.bomxray.workspace.hierarchy

/**
 * Existing namespace nodes are looked up by full name and reused, so the tree shares nodes with
 * the graph instead of making copies.
 */
class NamespaceTree(private val namespaceNodes: Sequence<NamespaceNode>) {
    val root = NamespaceNode("")

    fun addNamespace(namespace: String) {
        var curr = root
        // An empty string splits into one empty chunk, so the root gains a child whose name is
        // empty.
        val chunks = namespace.split('.')
        var partialNamespace = root.name

        // dig down to correct place in tree
        chunks.forEach { chunk ->
            partialNamespace = when {
                // if namespace is empty, we are root (the default package)
                partialNamespace.isBlank() -> chunk
                else -> "$partialNamespace.$chunk"
            }

            // Only the first visit to a prefix searches the sequence; the sequence is filtered
            // again for each new prefix.
            curr = curr.children.computeIfAbsent(partialNamespace) {
                val nodes = namespaceNodes.filter { it.name == partialNamespace }

                // Count and first each walk the filtered sequence, so it must be able to be
                // iterated more than once.
                when (nodes.count()) {
                    0 -> NamespaceNode(partialNamespace)
                    1 -> nodes.first()
                    // it all has gone badly wrong (duplicate namespace nodes)
                    else -> error("Duplicate namespace node exists")
                }
            }
        }
    }
}
