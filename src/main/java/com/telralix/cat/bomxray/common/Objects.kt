package com.telralix.cat.bomxray.common

/**
 * Helpers for objects that {@link java.util.Objects} lacks.
 */
object Objects {
  /**
   * Short identity text, `SimpleName@hex` of the identity hash code, or `null`.
   */
  fun identifyOf(value: Any?): String {
    if (value == null) {
      return "null"
    }
    // Uses the identity hash, so equal but distinct objects still print differently.
    return "${value.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(value))}"
  }
}
