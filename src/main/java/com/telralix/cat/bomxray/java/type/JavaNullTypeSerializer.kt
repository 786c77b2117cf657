/*
 * Jackson serializer for JavaNullType that only supports output carrying type information.
 */
package com.telralix.cat.bomxray.java.type

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.jsontype.TypeSerializer
import com.fasterxml.jackson.databind.ser.std.StdSerializer

class JavaNullTypeSerializer : StdSerializer<JavaNullType>(JavaNullType::class.java) {
    override fun serialize(value: JavaNullType, generator: JsonGenerator, provider: SerializerProvider) {
        // Untyped output is not supported; only serializeWithType produces output.
        throw UnsupportedOperationException()
    }

    override fun serializeWithType(
        value: JavaNullType,
        generator: JsonGenerator,
        provider: SerializerProvider,
        serializer: TypeSerializer
    ) {
        // Writes the type prefix then the suffix with nothing between, so the result is an object
        // carrying only its type id.
        val typeId = serializer.writeTypePrefix(generator, serializer.typeId(value, JsonToken.START_OBJECT))
        serializer.writeTypeSuffix(generator, typeId)
    }
}
