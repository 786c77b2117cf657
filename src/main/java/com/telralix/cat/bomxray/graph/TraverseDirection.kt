package com.telralix.cat.bomxray.graph

/**
 * Which edges [traverse] follows: incoming or outgoing.
 */
enum class TraverseDirection {
  /**
   * IN follows incoming edges, walking back toward predecessors.
   */
  IN,
  OUT
}
