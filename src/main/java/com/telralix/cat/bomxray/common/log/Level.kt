package com.telralix.cat.bomxray.common.log

import org.slf4j.Logger

/**
 * Logging level chosen at runtime; [OFF] never logs.
 */
enum class Level {
  OFF,
  TRACE;

  /**
   * OFF answers false without asking the logger, so callers can skip building arguments.
   */
  fun isEnabled(logger: Logger): Boolean = when (this) {
    OFF -> false
    TRACE -> logger.isTraceEnabled
  }

  /**
   * Logs [format] with slf4j `{}` placeholders at this level.
   */
  fun log(logger: Logger, format: String, vararg args: Any?) {
    when (this) {
      OFF -> {
      }
      TRACE -> logger.trace(format, *args)
    }
  }
}
