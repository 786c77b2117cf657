package com.telralix.cat.bomxray.graph

/**
 * Marker for optional graph capabilities, looked up with [aspect] and [aspectOrNull].
 */
interface GraphAspect

/**
 * A graph holding a typed attribute store.
 */
interface GraphAttributesAware : GraphAspect {
  /**
   * Typed attributes kept together with the graph.
   */
  val attributes: GraphAttributes
}

/**
 * A graph that notifies [GraphListener]s of its changes.
 */
interface GraphListenerAware<N, E> : GraphAspect {
  /**
   * Listeners are told only of successful changes.
   */
  fun addListener(listener: GraphListener<N, E>)

  fun removeListener(listener: GraphListener<N, E>)
}

/**
 * A graph that asks [GraphValidator]s before each addition.
 */
interface GraphValidatorAware<N, E> : GraphAspect {
  /**
   * Validators run before each addition and reject it by throwing.
   */
  fun addValidator(validator: GraphValidator<N, E>)

  fun removeValidator(validator: GraphValidator<N, E>)
}
