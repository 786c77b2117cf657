/*
 * Logs how many rules were applied and how many did not pass. It then logs each failure as a
 * warning and each error with its throwable. Last, it throws through check when any rule did not
 * pass.
 */
package com.telralix.cat.bomxray.common.rule

import mu.KotlinLogging

/**
 * Logs every failure and error, then raises {@link IllegalStateException} when any rule did not pass.
 */
class BasicRuleResultSummarizer : RuleResultSummarizer {
  override fun summarize(results: RuleResults) {
    // Copies the list while holding its own lock, as iterating a synchronised list requires, so
    // runners still adding results cannot break the filtering.
    val all = synchronized(results.results) { results.results.toList() }
    val failed = all.filter { !it.passed }

    log.debug { "${all.size} rules applied; ${failed.size} did not pass" }

    for (result in failed) {
      val name = result.rule.javaClass.simpleName
      result.failures.forEach { log.warn { "Rule $name failed: $it" } }
      result.errors.forEach { log.error(it) { "Rule $name raised an error" } }
    }

    check(failed.isEmpty()) {
      "${failed.size} of ${all.size} rules did not pass: " + failed.joinToString { it.rule.javaClass.simpleName }
    }
  }

  companion object {
    private val log = KotlinLogging.logger {}
  }
}
