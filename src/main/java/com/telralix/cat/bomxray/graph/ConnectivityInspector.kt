/*
 * Splits a graph into connected components by breadth-first search over adjacent nodes. The
 * constructor computes every component eagerly into connectedSets, while connectedSetOf answers
 * single-node queries and caches each result for every member of that component.
 */
package com.telralix.cat.bomxray.graph

class ConnectivityInspector<N, E>(val graph: Graph<N, E>) {
    val connectedSets: List<Set<N>>
    /**
     * Written only by connectedSetOf, so lookups made during init always miss.
     */
    private var vertexToConnectedSet: MutableMap<N, Set<N>>

    /**
     * An empty graph has zero components and so reports false.
     */
    val connected: Boolean
        get() = connectedSets.size == 1

    init {
        vertexToConnectedSet = LinkedHashMap()
        val sets = ArrayList<Set<N>>()
        val queue = ArrayDeque(graph.nodeSet())
        while (queue.isNotEmpty()) {
            val currNode = queue.removeFirst()
            val connSet = vertexToConnectedSet[currNode] ?: makeConnectedSetOf(currNode)
            sets.add(connSet)
            // Removes the whole component from the queue so each component is added once, e.g.
            // with a-b and c the queue [a,b,c] yields {a,b} from a, leaving [c].
            queue.removeAll(connSet)
        }
        connectedSets = sets
    }

    /**
     * Returns the set of all vertices that are connected to the start vertex.
     *
     * @param start starting vertex
     * @return set of connected vertices
     */
    fun connectedSetOf(start: N): Set<N> {
        vertexToConnectedSet[start]?.let { return it }
        val out = makeConnectedSetOf(start)
        for (v in out)
            vertexToConnectedSet[v] = out
        return out
    }

    private fun makeConnectedSetOf(start: N): Set<N> {
        val out: MutableSet<N> = LinkedHashSet()
        val queue = ArrayDeque<N>()
        queue.addLast(start)
        while (queue.isNotEmpty()) {
            val currNode = queue.removeFirst()
            out.add(currNode)
            for (next in graph.adjacentNodes(currNode))
                // A node can be enqueued twice before it is dequeued; out is a set, so repeats are
                // harmless.
                if (!out.contains(next)) queue.addLast(next)
        }
        return out
    }
}
