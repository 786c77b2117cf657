package com.telralix.cat.bomxray.common.text

/**
 * Formats a multi-line text block for a log line: starts on a new line, each line indented and
 * numbered, trailing blank lines dropped.
 */
object Snippet {
  fun apply(text: Any): String {
    val lines = text.toString().trimEnd().lines()
    val width = lines.size.toString().length
    return lines.withIndex().joinToString("\n", prefix = "\n") { (i, line) ->
      "  ${(i + 1).toString().padStart(width)}: $line"
    }
  }
}
