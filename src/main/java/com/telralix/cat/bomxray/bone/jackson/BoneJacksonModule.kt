/*
 * Registers Jackson handling for BoneOperator, which is written as its name and read back through
 * the BoneOperators factory, so operators round-trip by name.
 */
package com.telralix.cat.bomxray.bone.jackson

import com.fasterxml.jackson.databind.Module
import com.telralix.cat.bomxray.bone.expression.BoneOperator
import com.telralix.cat.bomxray.bone.expression.BoneOperators
import com.telralix.cat.bomxray.jackson.JacksonModule
import org.springframework.stereotype.Component

//
// BoneJacksonModule
//

@Component
class BoneJacksonModule: JacksonModule() {
    override fun setupModule(context: Module.SetupContext) {
        addSerializer(BoneOperator::class.java, BoneOperatorSerializer())
        // Names the factory cannot resolve fail while reading instead of producing null.
        addDeserializer(BoneOperator::class.java, BoneOperatorDeserializer(BoneOperators.asFactory()))
        super.setupModule(context)
    }
}
