package com.telralix.cat.bomxray.common.task

import com.codahale.metrics.MetricRegistry

/**
 * What a running [Task] can reach: shared attributes, metrics, and subtask submission.
 */
interface TaskContext {
  /**
   * The same TaskAttributes type that rules see through RuleContext.
   */
  val attributes: TaskAttributes

  val metrics: MetricRegistry

  fun submit(task: Task)

  fun join()
}
