/*
 * Keeps graph attributes in a map keyed by class, one value per class; set rejects a key already
 * present, so replacing a value needs remove first.
 */
package com.telralix.cat.bomxray.graph

import kotlin.reflect.KClass

class StandardGraphAttributes : GraphAttributes {

  private val attributes = mutableMapOf<KClass<*>, Any>()

  /**
   * The unchecked cast holds because set takes a key and value of the same type T; a missing key
   * throws IllegalStateException here.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> get(key: KClass<T>): T =
      attributes[key] as T? ?: error("Missing graph attribute: ${key.qualifiedName}")

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getOrNull(key: KClass<T>): T? = attributes[key] as T?

  override fun <T : Any> set(key: KClass<T>, value: T) {
    check(!attributes.containsKey(key)) { "Duplicate graph attribute: ${key.qualifiedName}" }
    attributes[key] = value
  }

  override fun <T : Any> remove(key: KClass<T>) {
    attributes.remove(key)
  }
}
