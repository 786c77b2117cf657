/*
 * A Spring component that registers the JSON converters for skeleton types: ClassKind in both
 * directions, and ClassName and Qualifiers for writing.
 */
package com.telralix.cat.bomxray.skeleton.jackson

import com.fasterxml.jackson.databind.Module
import com.telralix.cat.bomxray.jackson.JacksonModule
import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.springframework.stereotype.Component

@Component
class SkeletonJacksonModule : JacksonModule() {
    override fun setupModule(context: Module.SetupContext) {
        addSerializer(ClassKind::class.java, ClassKindSerializer())
        addDeserializer(ClassKind::class.java, ClassKindDeserializer())

        addSerializer(ClassName::class.java, ClassNameSerializer())

        addSerializer(Qualifiers::class.java, QualifiersSerializer())

        // The registrations come before this call, so they are already on the module when the base
        // setup runs.
        super.setupModule(context)
    }
}
