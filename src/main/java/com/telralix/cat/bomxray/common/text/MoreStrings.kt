package com.telralix.cat.bomxray.common.text

import java.util.Locale

/**
 * String helpers.
 */
object MoreStrings {
  /**
   * Lower case independent of the default locale.
   */
  @JvmStatic
  fun lower(s: String): String = s.lowercase(Locale.ROOT)

  /**
   * Null for null, empty or blank text; the text itself otherwise.
   */
  @JvmStatic
  fun blankToNull(s: String?): String? = if (s.isNullOrBlank()) null else s
}
