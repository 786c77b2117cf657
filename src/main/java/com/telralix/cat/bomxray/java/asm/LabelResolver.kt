package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.Label

/**
 * Turns an ASM [Label] into display text.
 */
fun interface LabelResolver {
  /**
   * BasicDiagnosticHelper implements this with the label's own toString.
   */
  fun apply(label: Label): String
}
