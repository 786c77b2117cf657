/*
 * Holds a named marker with an optional string value, plus factories that build hierarchical names
 * by joining segments with a colon. Construction rejects blank names and names containing '='.
 * Equality and hashing use only the name.
 */
package com.telralix.cat.bomxray.graph.tag

import com.fasterxml.jackson.annotation.JsonIdentityInfo
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.ObjectIdGenerators
import com.telralix.cat.bomxray.jackson.JacksonSerializable

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.None::class)
class Tag(
  val name: String,
  val value: String? = null,
): JacksonSerializable {
  companion object {
    const val NAME_SEPARATOR = ":"
    const val VALUE_SEPARATOR = "="

    /**
     * Joins the segments in order, so ("build", "dep") gives "build:dep"; the segments themselves
     * are not checked here.
     */
    fun name(vararg names: String): String {
      return names.joinToString(NAME_SEPARATOR)
    }

    fun of(name: String, value: Any? = null) = Tag(
      name,
      value?.toString()
    )

    fun of(basis: Tag, value: Any) =
      of(
        basis.name,
        value
      )

    /**
     * Derives a child tag. The new segment must be non-blank and free of both separators, and is
     * then appended to the basis name, so basis "scope" plus "test" gives "scope:test". The basis
     * value is not carried over.
     */
    fun of(basis: Tag, name: String, value: Any? = null) =
      require(name.isNotBlank()) {
        "Tag name must not be blank"
      }.run {
        require(VALUE_SEPARATOR !in name) {
          "Tag name must not contain '$VALUE_SEPARATOR'"
        }
      }.run {
        require(NAME_SEPARATOR !in name) {
          "Tag name must not contain '$NAME_SEPARATOR'"
        }
      }.run {
        of(
          name(
            basis.name,
            name
          ),
          value
        )
      }
  }

  init {
    require(name.isNotBlank()) {
      "Tag name must not be blank"
    }
    require(VALUE_SEPARATOR !in name) {
      "Tag name must not contain '$VALUE_SEPARATOR'"
    }
  }

  // Identity is the name alone; the value is ignored.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Tag

    if (name != other.name) return false

    return true
  }

  override fun hashCode(): Int {
    return name.hashCode()
  }

  override fun toString(): String {
    // Renders "name=value", for example "scope=runtime", or just the name when the value is null.
    return value?.let { "$name$VALUE_SEPARATOR$it" } ?: name
  }
}
