package com.telralix.cat.bomxray.common

/**
 * Throwable summaries for log lines that leave the stack trace out.
 */
object ThrowableHelper {
  /**
   * One line of `Type: message` for the throwable and each of its causes, joined by `, caused by: `.
   */
  fun explain(t: Throwable): String {
    val seen = mutableSetOf<Throwable>()
    val parts = mutableListOf<String>()
    var current: Throwable? = t
    // The seen set stops cause loops.
    while (current != null && seen.add(current)) {
      // Without a message only the class name is shown, e.g. java.io.IOException.
      parts.add(if (current.message != null) "${current.javaClass.name}: ${current.message}" else current.javaClass.name)
      current = current.cause
    }
    // e.g. "a.X: boom, caused by: b.Y: bad"; an empty string never results, as t itself is always
    // listed.
    return parts.joinToString(", caused by: ")
  }
}
