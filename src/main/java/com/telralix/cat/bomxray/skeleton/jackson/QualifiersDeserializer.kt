/*
 * Reads a JSON array of strings and turns it into Qualifiers through a replaceable factory
 * function.
 */
package com.telralix.cat.bomxray.skeleton.jackson

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.telralix.cat.bomxray.skeleton.Qualifiers
import java.util.function.Function

class QualifiersDeserializer(
    var factory: Function<Array<String>, Qualifiers> = DEFAULT_FACTORY
) : StdDeserializer<Qualifiers>(Qualifiers::class.java) {
    override fun deserialize(parser: JsonParser, context: DeserializationContext): Qualifiers {
        return factory.apply(context.readValue(parser, ARRAY_STRING_TYPE))
    }

    companion object {

        private val ARRAY_STRING_TYPE = Array<String>::class.java

        val DEFAULT_FACTORY = Function<Array<String>, Qualifiers> {
            // Spreads the array into vararg arguments, so ["a","b"] becomes Qualifiers.of("a",
            // "b").
            Qualifiers.of(*it)
        }
    }
}
