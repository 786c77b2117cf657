/*
 * Base serializer that writes T as a JSON string built by the subclass's stringOf.
 */
package com.telralix.cat.bomxray.jackson

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer

abstract class SimpleStringSerializer<T>(klass: Class<T>) : StdSerializer<T>(klass) {
  /**
   * May return null, which goes straight to writeString.
   */
  protected abstract fun stringOf(value: T): String?

  override fun serialize(value: T, generator: JsonGenerator, provider: SerializerProvider) = generator.writeString(stringOf(value))
}
