/*
 * Base deserializer that reads the current JSON value as a String and passes it to the subclass's
 * valueOf to build T.
 */
package com.telralix.cat.bomxray.jackson

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

abstract class SimpleStringDeserializer<T>(klass: Class<T>) : StdDeserializer<T>(klass) {
  protected abstract fun valueOf(text: String): T

  /**
   * The !! throws if readValueAs returns null, so valueOf never receives null.
   */
  override fun deserialize(parser: JsonParser, context: DeserializationContext) = valueOf(parser.readValueAs(
    String::class.java)!!)
}
