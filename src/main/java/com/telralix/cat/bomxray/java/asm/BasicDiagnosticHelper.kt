package com.telralix.cat.bomxray.java.asm

/**
 * A [DiagnosticHelper] bound to no method: labels are rendered on their own.
 */
object BasicDiagnosticHelper : DiagnosticHelper(LabelResolver { it.toString() })
