/*
 * Collects name=value or bare value parts in call order, then joins them with commas inside the
 * class's simple name and parentheses. toString builds the same text, so a builder can be logged
 * directly.
 */
package com.telralix.cat.bomxray.common.text

import kotlin.reflect.KClass

/**
 * Builds `SimpleName(name=value, value, ...)` texts for `toString()` implementations.
 */
class ToStringBuilder private constructor(private val name: String) {
  companion object {
    fun create(target: Any): ToStringBuilder = create(target::class)

    /**
     * An anonymous class has an empty simple name, which gives text such as (a=1).
     */
    fun create(type: KClass<*>): ToStringBuilder = ToStringBuilder(type.java.simpleName)
  }

  private val parts = mutableListOf<String>()

  fun add(name: String, value: Any?): ToStringBuilder = apply {
    parts.add("$name=$value")
  }

  fun add(value: Any?): ToStringBuilder = apply {
    parts.add(value.toString())
  }

  fun build(): String = parts.joinToString(", ", "$name(", ")")

  override fun toString(): String = build()
}
