/*
 * Renders a tag collection as a bracketed, comma-separated list of quoted values, or null when the
 * collection is empty.
 */
package com.telralix.cat.bomxray.graph.tag

import com.telralix.cat.bomxray.graph.schema.PropertyStringifier

class TagsStringifier : PropertyStringifier {
  override fun stringify(value: Any?): String? {
    @Suppress("UNCHECKED_CAST")
    return stringify(value as Collection<Tag>)
  }

  fun stringify(value: Collection<Tag>): String? {
    return when {
      // Only values appear, and a tag without a value prints as "null" in quotes.
      value.isNotEmpty() -> value.joinToString(",", "[", "]") { "\"${it.value}\"" }
      else -> null
    }
  }
}
