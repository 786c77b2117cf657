/*
 * Writes a MethodName as a bare JSON string holding only its name, which MethodNameDeserializer
 * turns back into a MethodName through its factory.
 */
package com.telralix.cat.bomxray.java.asm.jackson

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.telralix.cat.bomxray.skeleton.MethodName

class MethodNameSerializer : StdSerializer<MethodName>(MethodName::class.java) {

    override fun serialize(value: MethodName, gen: JsonGenerator, provider: SerializerProvider) {
        gen.writeString(value.name)
    }
}
