package com.telralix.cat.bomxray.common.task

import kotlin.reflect.KClass

import mu.KotlinLogging

class TaskAttributes {
  private val backing = mutableMapOf<Any, Any>()

  /**
   * This is a live view of the backing map, so it changes as values are put or removed.
   */
  val keys: Set<Any>
    get() = backing.keys

  /**
   * Store the given value in the backing hash map with the given key object.
   */
  fun put(key: Any, value: Any) {
    log.trace { "Put: $key=$value" }
    // A later put with an equal key replaces the earlier value; keys compare by equals and
    // hashCode.
    backing[key] = value
  }

  /**
   * Store the given value using the given key for lookup.
   */
  fun <T : Any> put(key: KClass<T>, value: T) = put(key.java, value)

  /**
   * Store the given value using known type of the value as key for lookup.
   *
   * This will overwrite any existing value stored with the same class key.
   *
   * To store multiple values in attributes use the [put] method which takes the key of the value.
   */
  inline fun <reified T> put(value: Any) = put(T::class.java, value)

  /**
   * Store the given value.
   *
   * Uses the actual class type of the value for lookup key.
   */
  fun set(value: Any) = put(value::class.java, value)

  /**
   * Get the value for the given key in the backing hash map.
   *
   * Returns `null` when not found.
   */
  operator fun get(key: Any): Any? = backing[key]

  /**
   * Get the value for the given key.
   *
   * Returns `null` when not found.
   */
  fun <T:Any> get(type: Class<T>): T? = get(type as Any) as T?

  /**
   * Get the value for the given key.
   *
   * Returns `null` when not found.
   */
  fun <T:Any> get(type: KClass<T>): T? = get(type.java)

  /**
   * Get the value for the given key.
   *
   * Raises [IllegalStateException] if value not found.
   */
  fun require(key: Any) : Any = backing[key] ?: error("Missing value for key: $key")

  /**
   * Get the value for the given key.
   *
   * Raises [IllegalStateException] if value not found.
   */
  fun <T> require(type: Class<T>): T = require(type as Any) as T

  /**
   * Get the value for the given key.
   *
   * Raises [IllegalStateException] if value not found.
   */
  fun <T:Any> require(type: KClass<T>): T = require(type.java)

  /**
   * Get the value for the type to use for the lookup key.
   *
   * Raises [IllegalStateException] if value not found.
   */
  inline fun <reified T> require(): T = require(T::class.java) as T

  /**
   * Get the value for the type to use for the lookup key.
   *
   * Creates and stores the value with the given factory when not found.
   */
  inline fun <reified T: Any> getOrPut(factory: () -> T): T {
    // A stored value is never null, so a miss here always means the key is absent and the factory
    // runs once to fill it.
    return get(T::class) ?: run {
      val value = factory()
      // Stored under the Java class of T, the same key that the class-based get and require
      // methods look up.
      put(T::class, value)
      value
    }
  }

  /**
   * Remove the given key from the backing hash map.
   */
  fun remove(key: Any) {
    log.trace { "Remove: $key" }
    backing.remove(key)
  }

  companion object {
    private val log = KotlinLogging.logger {}
  }
}
