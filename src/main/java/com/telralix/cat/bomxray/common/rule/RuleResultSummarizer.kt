package com.telralix.cat.bomxray.common.rule

/**
 * Reports the {@link RuleResults} of a {@link RulesTask} once all rules have run.
 */
interface RuleResultSummarizer {
  /**
   * Called once all rules have run; may throw to fail the task.
   */
  fun summarize(results: RuleResults)
}
