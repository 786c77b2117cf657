package com.telralix.cat.bomxray.common.thread

/**
 * Checks for thread interruption before each element, so a long iteration can be stopped.
 */
fun <T> Sequence<T>.interruptible(): Sequence<T> = map {
  // Checked as each element is pulled, not when the sequence is built.
  InterruptHelper.maybeInterrupt()
  it
}
