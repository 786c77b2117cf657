package com.telralix.cat.bomxray.common.io

import java.io.PrintWriter
import java.io.StringWriter

/**
 * A {@link PrintWriter} into memory; {@link #toString} returns what was printed.
 */
class PrintBuffer private constructor(private val buffer: StringWriter) : PrintWriter(buffer) {
  constructor() : this(StringWriter())

  override fun toString(): String {
    // Flush first so text still held by the writer shows up.
    flush()
    return buffer.toString()
  }
}
