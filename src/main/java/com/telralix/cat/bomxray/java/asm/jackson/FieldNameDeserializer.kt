/*
 * Reads a JSON value as a String and passes it to the injected FieldNameFactory, reversing
 * FieldNameSerializer; how the text is parsed, and what happens on bad text, is up to the factory.
 */
package com.telralix.cat.bomxray.java.asm.jackson

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.telralix.cat.bomxray.java.asm.skeleton.FieldNameFactory
import com.telralix.cat.bomxray.skeleton.FieldName

class FieldNameDeserializer(
    private val factory: FieldNameFactory
): StdDeserializer<FieldName>(FieldName::class.java)  {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): FieldName {
        val text = p.readValueAs(String::class.java)
        return factory.create(text)
    }
}
