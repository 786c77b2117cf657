package com.telralix.cat.bomxray.common.task

/**
 * A unit of work run by a [TaskRunner].
 */
interface Task {
  /**
   * May submit subtasks through the context and join them.
   */
  fun run(context: TaskContext)
}
