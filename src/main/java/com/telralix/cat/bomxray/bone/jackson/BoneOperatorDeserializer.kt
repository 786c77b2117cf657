package com.telralix.cat.bomxray.bone.jackson

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.telralix.cat.bomxray.bone.expression.BoneOperator
import java.util.function.Function

//
// BoneOperatorDeserializer
//

class BoneOperatorDeserializer(private val factory: Function<String, BoneOperator?>): StdDeserializer<BoneOperator>(BoneOperator::class.java) {
    /**
     * Reads the token as a string and hands it to the factory; a name the factory does not know
     * (null) is refused with a mapping error.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): BoneOperator {
        val name = p.readValueAs(String::class.java)
        return factory.apply(name) ?: throw ctxt.weirdStringException(name, BoneOperator::class.java, "Unknown operator")
    }
}
