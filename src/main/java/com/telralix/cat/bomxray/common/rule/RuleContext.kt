package com.telralix.cat.bomxray.common.rule

import com.telralix.cat.bomxray.common.task.TaskAttributes

/**
 * What a running {@link Rule} can reach: the shared task attributes and its own result.
 */
interface RuleContext {
  val attributes: TaskAttributes

  val result: RuleResult

  /**
   * Records a failure reason; the runner may abort the rule right away.
   */
  fun failure(reason: String)

  /**
   * Stops the rule by throwing {@link AbortNotification}.
   */
  fun abort(): Nothing

  /**
   * Records the reason, then aborts; the Nothing type means it never returns.
   */
  fun failAndAbort(reason: String): Nothing
}
