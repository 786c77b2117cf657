/*
 * Registers JSON conversion for skeleton name types with Jackson. FieldName and MethodName are
 * written as plain strings and read back through their factories, while ClassName and Qualifiers
 * get deserializers only. Spring builds the module as a bean and injects the three factories that
 * the deserializers need.
 */
package com.telralix.cat.bomxray.java.asm.jackson

import com.fasterxml.jackson.databind.Module
import com.telralix.cat.bomxray.jackson.JacksonModule
import com.telralix.cat.bomxray.java.asm.skeleton.FieldNameFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldName
import com.telralix.cat.bomxray.skeleton.MethodName
import com.telralix.cat.bomxray.skeleton.Qualifiers
import com.telralix.cat.bomxray.skeleton.jackson.ClassNameDeserializer
import com.telralix.cat.bomxray.skeleton.jackson.QualifiersDeserializer
import org.springframework.stereotype.Component

@Component
class AsmJacksonModule(
    private val classNameFactory: ClassNameFactory,
    private val fieldNameFactory: FieldNameFactory,
    private val methodNameFactory: MethodNameFactory
) : JacksonModule() {

    override fun setupModule(context: Module.SetupContext) {
        addSerializer(FieldName::class.java, FieldNameSerializer())
        addSerializer(MethodName::class.java, MethodNameSerializer())

        addDeserializer(ClassName::class.java, ClassNameDeserializer(classNameFactory))
        addDeserializer(FieldName::class.java, FieldNameDeserializer(fieldNameFactory))
        addDeserializer(MethodName::class.java, MethodNameDeserializer(methodNameFactory))
        // Qualifiers uses the deserializer's own default factory instead of an injected one.
        addDeserializer(Qualifiers::class.java, QualifiersDeserializer(QualifiersDeserializer.DEFAULT_FACTORY))

        // The super call comes after every add, so the base class sees all of these registrations
        // when it sets up the context.
        super.setupModule(context)
    }
}
