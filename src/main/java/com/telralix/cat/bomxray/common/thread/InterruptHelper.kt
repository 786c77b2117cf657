/*
 * Aborts work on an interrupted thread by throwing InterruptedException.
 */
package com.telralix.cat.bomxray.common.thread

import mu.KotlinLogging

object InterruptHelper {
  private val log = KotlinLogging.logger {}

  fun maybeInterrupt() = Thread.currentThread().let { thread ->
    if (thread.isInterrupted) {
      log.warn { "Interrupted" }
      throw InterruptedException()
    }
  }
}
