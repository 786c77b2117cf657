package com.telralix.cat.bomxray.graph.jackson

import java.io.Serializable

/**
 * An edge of a [GraphDocument] with its two endpoints.
 */
data class EdgeContainer<N, E>(val edge: E, val nodeU: N, val nodeV: N) : Serializable
