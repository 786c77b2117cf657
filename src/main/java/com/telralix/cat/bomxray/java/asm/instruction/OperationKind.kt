package com.telralix.cat.bomxray.java.asm.instruction

/**
 * The kinds of operation an ASM interpreter is asked to evaluate, one per callback.
 */
enum class OperationKind {
  /**
   * Named by operand count: NOARG takes none, COPY one copied value, NARY any number.
   */
  NOARG,
  COPY,
  UNARY,
  BINARY,
  TERNARY,
  NARY,
  RETURN
}
