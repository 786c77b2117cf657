/*
 * Builds namespace matchers from patterns written as /regex/; create strips the outer slashes
 * before compiling, and match requires the whole namespace to fit.
 */
package com.telralix.cat.bomxray.callflow

class RegexMatcher(pattern: String) : NamespaceMatcher {

  internal val regex = Regex(pattern)

  override fun match(namespace: String): Boolean {
    // Whole-string match, so a partial hit returns false.
    return regex.matches(namespace)
  }

  companion object {
    fun isRegex(pattern: String): Boolean {
      return (pattern.startsWith("/") && pattern.endsWith("/"))
    }

    fun create(pattern: String): RegexMatcher {
      require (isRegex(pattern))

      // Strip leading and trailing slashes
      val slash = 1
      val body = pattern.substring(slash, pattern.length - slash)

      return RegexMatcher(body)
    }
  }
}
