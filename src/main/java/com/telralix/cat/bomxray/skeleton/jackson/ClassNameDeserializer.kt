/*
 * Builds a ClassName from a JSON string by passing the text to the injected ClassNameFactory.
 */
package com.telralix.cat.bomxray.skeleton.jackson

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory

class ClassNameDeserializer(
    private val factory: ClassNameFactory
) : StdDeserializer<ClassName>(ClassName::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ClassName {
        val text = p.readValueAs(String::class.java)
        // A JSON null reads as null here, and the !! then throws NullPointerException.
        return factory.create(text!!)
    }
}
