/*
 * Turns ASM's enum annotation value into an EnumValue whose type comes from the class name
 * factory.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import org.springframework.stereotype.Component

@Component
class EnumValueFactoryImpl(
    private val classNameFactory: ClassNameFactory,
) : EnumValueFactory {
    override fun create(value: Array<String>): Any {
        // Takes only the first two elements; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        val (descriptor, name) = value
        return EnumValue(classNameFactory.create(descriptor), name)
    }
}
