/*
 * Makes Jackson write java.nio.file.Path values as their toString text and read them back from a
 * JSON string through Paths.get, so they resolve against the default file system.
 */
package com.telralix.cat.bomxray.jackson

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer
import java.nio.file.Path
import java.nio.file.Paths

class PathAsStringModule : SimpleModule() {
  override fun setupModule(context: Module.SetupContext) {
    addSerializer(Path::class.java,  ToStringSerializer())
    addDeserializer(Path::class.java, object : JsonDeserializer<Path>() {
      override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Path {
        return Paths.get(p.valueAsString)
      }
    })
    // Registration comes first because SimpleModule copies its registered handlers into the
    // context in super.setupModule.
    super.setupModule(context)
  }
}
