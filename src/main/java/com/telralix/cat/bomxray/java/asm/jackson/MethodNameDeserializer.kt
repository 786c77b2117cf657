/*
 * Reads a JSON value as a String and hands it to the injected MethodNameFactory, reversing
 * MethodNameSerializer; how the text is parsed, and what happens on bad text, is up to the
 * factory.
 */
package com.telralix.cat.bomxray.java.asm.jackson

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory
import com.telralix.cat.bomxray.skeleton.MethodName

class MethodNameDeserializer(
    private val factory: MethodNameFactory
) : StdDeserializer<MethodName>(MethodName::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): MethodName {
        val text = p.readValueAs(String::class.java)
        return factory.create(text)
    }
}
