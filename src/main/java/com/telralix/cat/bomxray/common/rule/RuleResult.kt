package com.telralix.cat.bomxray.common.rule

import java.util.Collections

/**
 * Outcome of one {@link Rule}: the failure reasons it reported and the errors it raised.
 */
class RuleResult(val rule: Rule) {
  val failures: MutableList<String> = Collections.synchronizedList(mutableListOf())

  val errors: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

  /**
   * Passes only with no failures and no errors; computed afresh on each read.
   */
  val passed: Boolean
    get() = failures.isEmpty() && errors.isEmpty()

  override fun toString(): String =
    "${rule.javaClass.simpleName}(failures=$failures, errors=${errors.map { it.toString() }})"
}
