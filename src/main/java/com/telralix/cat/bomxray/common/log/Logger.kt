package com.telralix.cat.bomxray.common.log

import com.telralix.cat.bomxray.common.ThrowableHelper
import mu.KLogger

/**
 * Display exception summaries of {@link Throwable}s if {@link KLogger#isTraceEnabled} is disabled, otherwise display full exceptions.
 */
fun KLogger.WARN(t: Throwable, msg: () -> Any?) {
    // Full stack traces only at trace level; otherwise one summary line per warning.
    if (isTraceEnabled) {
        // have full throwable w/ trace
        warn(t, msg)
    }
    else {
        // have exception summary, without trace
        warn { "${msg()}: ${ThrowableHelper.explain(t)}" }
    }
}
