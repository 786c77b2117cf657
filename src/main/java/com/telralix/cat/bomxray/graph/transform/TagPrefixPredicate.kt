/*
 * Accepts taggable entities that have at least one tag whose name matches the pattern; any other
 * object is rejected.
 */
package com.telralix.cat.bomxray.graph.transform

import com.telralix.cat.bomxray.graph.tag.Taggable
import com.telralix.cat.bomxray.graph.tag.tags

import java.util.function.Predicate

class TagPrefixPredicate(
  private val pattern: String
): Predicate<Any>
{
  companion object {
    /**
     * Only a bare "*" is treated as match-all.
     */
    fun wouldMatchAll(filter: String) = filter == "*"
  }

  // "prefix:*" matches tag names starting with the prefix; anything else must match exactly.
  private val query: (String) -> Boolean = when {
    pattern.endsWith(":*") ->
      pattern.removeSuffix(":*").let { prefix -> { value -> value.startsWith(prefix) } }
    else ->
      { value -> value == pattern }
  }

  override fun test(entity: Any): Boolean =
    entity is Taggable && entity.tags.any { query(it.name) }
}
