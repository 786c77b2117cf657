package com.telralix.cat.bomxray.graph

import com.google.common.graph.NetworkBuilder
import com.telralix.cat.bomxray.graph.Graph.Companion.log
import com.telralix.cat.bomxray.graph.guava.BasicGraph
import com.telralix.cat.bomxray.graph.guava.MutableNetworkGraph
import com.telralix.cat.bomxray.graph.guava.basic

import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

/**
 * The edge step checks every ordered pair of expanded nodes, so work grows quadratically; the
 * limit applies to the input set before frontier expansion.
 */
private const val MAX_NODES = 20

/**
 * Given the original graph and a subset of nodes in the original graph, this operation builds a
 * sub graph of original graph, where an edge in the sub graph from x to y, represents that y is
 * reachable from x in the original graph. This subgraph represents the reachable relationship
 * between the nodes in the input node set.
 */
fun <N : Any, E : Any> Graph<N, E>.reachabilityInducedSubgraph(nodes: Set<N>, entry: N, exit: N, edgeType: KClass<out E>): MutableNetworkGraph<N, E> {
    check(nodes.size <= MAX_NODES) {
        "Reachability induced subgraph unsupported for ${nodes.size} nodes; limit to 20"
    }

    log.trace { "Input nodes: $nodes" }
    // expand the input nodes with their post-dominance frontiers
    val domFront = basic.includePostDominanceFrontiers(exit, nodes)

    if (log.isTraceEnabled) {
        log.trace { "# Expanded set of nodes in the resulting graph: ${domFront.size}" }
        domFront.forEach { n -> log.trace { "  Expanded: $n" } }
    }

    val subgraph = MutableNetworkGraph(NetworkBuilder.directed().build<N, E>())

    // add vertices
    domFront.forEach {
        subgraph.addNode(it)
    }

    // add edges
    val passed = mutableSetOf<N>()
    // Every node outside the expanded set stays passable; in each pair check only the two
    // endpoints join them, so a path may not go through another expanded node.
    passed.addAll(nodeSet().minus(domFront))

    // Pairs every expanded node with every other, e.g. 3 nodes give 9 pairs of which 6 are
    // checked.
    val branchDependencyPairs = product(domFront, domFront)
    branchDependencyPairs.forEach { (from, to) ->
        if (from != to) {
            passed.add(from)
            passed.add(to)
            val reachable = this@reachabilityInducedSubgraph.subgraph(passed, edgeSet()).isReachable(from, to)
            if (reachable) {
                // A fresh edge instance is created per pair, so [edgeType] needs a no-argument
                // constructor.
                subgraph.addEdge(from, to, edgeType.createInstance())
                log.trace { "Add reachability edge: $from -> $to" }
            }
            // Both endpoints are removed again so the next pair starts from only the non-expanded
            // nodes.
            passed.remove(from)
            passed.remove(to)
        }
    }

    return subgraph
}

/**
 * Given a graph and set of nodes V, this operation expands the given set of nodes with the
 * post-dominance frontiers reachable from the input node set (V). Set containing original nodes
 * and expanded frontier nodes is returned.
 */
private fun <N : Any> BasicGraph<N>.includePostDominanceFrontiers(rootNode: N, nodes: Set<N>): Set<N> {
    // retrieve the post-dominator tree
    val postDominators = transpose().dominance(rootNode)
    // retrieve the dominance frontier map
    val postDominanceFrontierMap = postDominators.dominanceFrontierMap()

    val expandedNodes = mutableSetOf<N>()
    expandedNodes.addAll(nodes)

    // Frontier nodes are queued too, so the frontiers of frontiers are included until no new node
    // appears.
    val queue = ArrayDeque<N>(nodes)
    val visited = mutableListOf<N>()
    while (queue.isNotEmpty()) {
        val currentNode = queue.removeFirst()
        if (!visited.contains(currentNode)) {
            visited.add(currentNode)
            val frontierNodes = postDominanceFrontierMap[currentNode]
            if (frontierNodes != null) {
                queue.addAll(frontierNodes)
                expandedNodes.addAll(frontierNodes)
            }
        }
    }
    return expandedNodes
}

/**
 * Given a set of branching and non-branching nodes, this operation creates a cartesian product of
 * elements.
 */
private fun <N> product(branches: Set<N>, nonBranches: Set<N>): List<Pair<N, N>> {
    return branches.flatMap { x: N -> nonBranches.map { y -> Pair(x, y) } }
}
