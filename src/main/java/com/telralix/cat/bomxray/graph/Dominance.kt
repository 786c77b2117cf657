package com.telralix.cat.bomxray.graph

/**
 * Computes the dominators of this graph from [root].
 */
fun <N : Any, E> Graph<N, E>.dominance(root: N): LangauerTarjanDominators<N, E> = LangauerTarjanDominators(this, root)
