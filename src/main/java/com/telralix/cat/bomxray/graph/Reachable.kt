package com.telralix.cat.bomxray.graph

import com.telralix.cat.bomxray.common.thread.interruptible

import java.util.LinkedList

/**
 * Check if there is any path from [start] to [query] node.
 */
fun <N, E> Graph<N, E>.isReachable(start: N, query: N): Boolean {
    // Nodes are marked visited only when polled, so a node can be queued more than once before it
    // is expanded; the result is unaffected, only repeated work.
    val visited = mutableSetOf<N>()
    val queue = LinkedList<N>()
    queue.add(start)
    while (queue.isNotEmpty()) {
        val node = queue.poll()
        // The start node is tested first, so isReachable(x, x) is true even when x has no self
        // loop.
        if (query == node) {
            return true
        } else {
            visited.add(node)
            // Successor iteration is wrapped so a long search on a large graph can be stopped by
            // interrupting the thread.
            for (suc in successors(node).interruptible()) {
                if (!visited.contains(suc)) {
                    queue.add(suc)
                }
            }
        }
    }
    return false
}

/**
 * Same breadth-first search as the single-node form, but succeeds on the first polled node that is
 * in [query]; an empty [start] or empty [query] gives false.
 */
fun <N, E> Graph<N, E>.isReachable(start: Sequence<N>, query: Set<N>): Boolean {
    val visited = mutableSetOf<N>()
    val queue = LinkedList<N>()
    // The whole [start] sequence is consumed up front, so it must be finite.
    queue.addAll(start)
    while (queue.isNotEmpty()) {
        val node = queue.poll()
        if (query.contains(node)) {
            return true
        } else {
            visited.add(node)
            for (suc in successors(node).interruptible()) {
                if (!visited.contains(suc)) {
                    queue.add(suc)
                }
            }
        }
    }
    return false
}

/**
 * Check if there is any path from any of the [start] node to the [query] node.
 */
fun <N, E> Graph<N, E>.isReachable(start: Set<N>, query: N): Boolean {
    val visited = mutableSetOf<N>()
    val queue = LinkedList<N>()
    queue.addAll(start)
    while (queue.isNotEmpty()) {
        val node = queue.poll()
        if (query == node) {
            return true
        } else {
            visited.add(node)
            // Successors are taken from out-edges here, so parallel edges to the same node each
            // queue that node once per edge.
            for (edge in outEdges(node).interruptible()) {
                val sucNode = incidentNodes(edge).adjacentNode(node)
                if (!visited.contains(sucNode)) {
                    queue.add(sucNode)
                }
            }
        }
    }
    return false
}

/**
 * Breadth-first search that never enters a node in [exclude]; start nodes themselves are not
 * filtered, and a start node inside [query] returns true at once.
 */
fun <N, E> Graph<N, E>.isReachableExcluding(start: Collection<N>, query: Collection<N>, exclude: Collection<N>): Boolean {
    val visited = mutableSetOf<N>()
    val queue = LinkedList<N>()
    queue.addAll(start)
    while (queue.isNotEmpty()) {
        val node = queue.poll()
        if (query.contains(node)) {
            return true
        } else {
            visited.add(node)
            for (edge in outEdges(node).interruptible()) {
                val sucNode = incidentNodes(edge).adjacentNode(node)
                if (!visited.contains(sucNode)) {
                    // Excluded nodes are skipped at enqueue time, so a path that must pass through
                    // any of them is not found.
                    if (!exclude.contains(sucNode)) {
                        queue.add(sucNode)
                    }
                }
            }
        }
    }
    return false
}

/**
 * Finds the set of nodes in [query] that are reachable from [start] node.
 * Once all nodes in [query] have been found, traversal stops immediately.
 */
fun <N, E> Graph<N, E>.reachableSubset(start: N, query: Set<N>): Set<N> {
    // Uses list membership for the open queue, so each successor check is linear in the queue
    // size.
    val closed = mutableSetOf<N>()
    val open = mutableListOf<N>()
    val found = mutableListOf<N>()

    // initialize the open set
    open.add(start)

    while (open.isNotEmpty()) {
        val curr = open.first()
        if (query.contains(curr)) {
            found.add(curr)
            // An empty [query] never gets here, so the search runs to exhaustion and returns an
            // empty set.
            if (found.containsAll(query)) {
                // found all, stop
                return found.toSet()
            }
        }

        open.remove(curr)
        closed.add(curr)
        for (suc in successors(curr)) {
            if (!closed.contains(suc) && !open.contains(suc)) {
                // node not visited, ended up in open set
                open.add(suc)
            }
        }
    }
    return found.toSet()
}

/**
 * Given a graph, all nodes reachable from [start] node, excluding start itself is returned.
 * If [includeSelfLoops] is true, the result also includes start.
 */
fun <N, E> Graph<N, E>.reachableSet(start: N, includeSelfLoops: Boolean): Set<N> {
    val closed = mutableSetOf<N>()
    val open = mutableSetOf<N>()
    val found = mutableSetOf<N>()

    // initialize the open set
    open.add(start)

    while (open.isNotEmpty()) {
        val curr = open.first()
        // The start node enters the result only under [includeSelfLoops]; this does not test for
        // an actual self edge, and a cycle back to start cannot re-add it since start is already
        // closed.
        if (curr != start) {
            found.add(curr)
        } else {
            if (includeSelfLoops) {
                found.add(curr)
            }
        }

        open.remove(curr)
        closed.add(curr)
        for (suc in successors(curr)) {
            // Self edges are skipped; with a hash set as the open set, visit order is not
            // breadth-first, but the resulting set is the same.
            if (suc != curr && !closed.contains(suc) && !open.contains(suc)) {
                // node not visited, ended up in open set
                open.add(suc)
            }
        }
    }
    return found
}

/**
 * Given a graph, all nodes reachable from [start] nodes, excluding any of start nodes is returned.
 * If [includeSelfLoops] is true, the result also includes the start nodes.
 */
fun <N, E> Graph<N, E>.reachableSet(start: Set<N>, includeSelfLoops: Boolean): Set<N> {
    val closed = mutableSetOf<N>()
    val open = mutableSetOf<N>()
    val found = mutableSetOf<N>()

    // initialize the open set
    open.addAll(start)

    while (open.isNotEmpty()) {
        val curr = open.first()
        // Any start node reached from another start node is still left out unless
        // [includeSelfLoops] is set.
        if (!start.contains(curr)) {
            found.add(curr)
        } else {
            if (includeSelfLoops) {
                found.add(curr)
            }
        }

        open.remove(curr)
        closed.add(curr)
        for (suc in successors(curr)) {
            if (suc != curr && !closed.contains(suc) && !open.contains(suc)) {
                // node not visited, ended up in open set
                open.add(suc)
            }
        }
    }
    return found
}

/**
 * Given a graph, a source node, a target node set and exit node, check if traversal from source
 * node always leads to a node in the target set. i.e. There is no path from source to exit, bypassing
 * all nodes in target node set.
 */
fun <N, E> Graph<N,E>.alwaysExistsPathToSome(source: N, targets: Set<N>, exit: N): Boolean {
    val nodes = this.nodeSet()
    // Fails with IllegalStateException when source, exit or any target is not a node of this
    // graph.
    check(nodes.containsAll(targets + setOf(source, exit))) {
        "Operation alwaysExistsPathToSome: input node(s) are not found in the graph."
    }
    check(targets.isNotEmpty() && !targets.contains(source)) {
        "Operation alwaysExistsPathToSome: " +
            "target set should not be empty and source should not be included in the target set."
    }
    // perform bypass and check
    return !isReachableExcluding(setOf(source), setOf(exit), targets)
}
