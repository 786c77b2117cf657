/*
 * Writes a ClassName to JSON as a single string, its descriptor, and nothing else of the object.
 */
package com.telralix.cat.bomxray.skeleton.jackson

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.telralix.cat.bomxray.skeleton.ClassName

class ClassNameSerializer : StdSerializer<ClassName>(ClassName::class.java) {
    override fun serialize(value: ClassName, gen: JsonGenerator, provider: SerializerProvider) {
        gen.writeString(value.descriptor)
    }
}
