package com.telralix.cat.bomxray.common.rule

import java.util.Collections

/**
 * Results of all rules of a {@link RulesTask}; runners add to it concurrently.
 */
class RuleResults {
  /**
   * Synchronized list; callers iterating it must hold its lock.
   */
  val results: MutableList<RuleResult> = Collections.synchronizedList(mutableListOf())

  override fun toString(): String = "RuleResults(results=$results)"
}
