package com.telralix.cat.bomxray.jackson

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer

/**
 * Always yields the same instance, whatever the input holds; the handled type is the runtime class
 * of value.
 */
class SingletonDeserializer<T : Any>(val value: T) : StdDeserializer<T>(value.javaClass) {
  override fun deserialize(parser: JsonParser, context: DeserializationContext): T {
    return value
  }

  /**
   * Type information is ignored too, so polymorphic handling still returns value.
   */
  override fun deserializeWithType(parser: JsonParser,
                                   context: DeserializationContext,
                                   typeDeserializer: TypeDeserializer): Any {
    return value
  }
}
