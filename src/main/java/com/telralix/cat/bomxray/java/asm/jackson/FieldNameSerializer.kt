/*
 * Writes a FieldName as a bare JSON string holding only its name, which FieldNameDeserializer
 * turns back into a FieldName through its factory.
 */
package com.telralix.cat.bomxray.java.asm.jackson

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.telralix.cat.bomxray.skeleton.FieldName

class FieldNameSerializer : StdSerializer<FieldName>(FieldName::class.java) {

    override fun serialize(value: FieldName, gen: JsonGenerator, provider: SerializerProvider) {
        gen.writeString(value.name)
    }
}
