/*
 * Adds reified helpers to Jackson's SimpleModule so subclasses register serializers,
 * deserializers, key deserializers and mix-ins by type argument; each helper forwards
 * T::class.java to the matching SimpleModule registration call.
 */
package com.telralix.cat.bomxray.jackson

import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.KeyDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import kotlin.reflect.KClass

abstract class JacksonModule : SimpleModule() {
  protected inline fun <reified T> serializer(serializer: JsonSerializer<in T>) {
    addSerializer(T::class.java, serializer)
  }

  protected inline fun <reified T> deserializer(deserializer: JsonDeserializer<out T>) {
    addDeserializer(T::class.java, deserializer)
  }

  protected inline fun <reified T> keyDeserializer(deserializer: KeyDeserializer) {
    addKeyDeserializer(T::class.java, deserializer)
  }

  protected inline fun <reified T> mixin(mixin: KClass<*>) {
    setMixInAnnotation(T::class.java, mixin.java)
  }

  /**
   * Both classes come from type arguments, so mixin<Foo, FooMixin>() puts FooMixin's annotations
   * onto Foo.
   */
  protected inline fun <reified T, reified M> mixin() {
    setMixInAnnotation(T::class.java, M::class.java)
  }
}
