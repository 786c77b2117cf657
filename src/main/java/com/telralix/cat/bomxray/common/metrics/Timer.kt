package com.telralix.cat.bomxray.common.metrics

import com.codahale.metrics.Timer

/**
 * Timer a block of code.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun <R> Timer.timeOf(block: () -> R): R {
    // Timer context is closed even when block throws, so failures are timed too.
    time().use {
        return block()
    }
}
