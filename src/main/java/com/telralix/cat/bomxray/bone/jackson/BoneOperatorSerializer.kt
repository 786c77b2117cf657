/*
 * Writes a BoneOperator as a plain JSON string holding its name, the same form
 * BoneOperatorDeserializer turns back into an operator through its factory.
 */
package com.telralix.cat.bomxray.bone.jackson

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.telralix.cat.bomxray.bone.expression.BoneOperator

//
// BoneOperatorSerializer
//

class BoneOperatorSerializer: StdSerializer<BoneOperator>(BoneOperator::class.java) {
    override fun serialize(value: BoneOperator, generator: JsonGenerator, provider: SerializerProvider) {
        generator.writeString(value.name)
    }
}
