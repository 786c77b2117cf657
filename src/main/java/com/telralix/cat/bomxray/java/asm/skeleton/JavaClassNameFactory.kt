/*
 * Turns either a type descriptor or a slash-separated internal name into a ClassName carrying the
 * dotted name, internal name, descriptor and package. Descriptors are parsed by ASM and mapped
 * through the injected type factory, which must yield a class or array type. Internal names are
 * converted by string rewriting alone, with no factory call.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.type.JavaArrayType
import com.telralix.cat.bomxray.java.type.JavaClassType
import com.telralix.cat.bomxray.java.type.java
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.type.ClassType
import org.objectweb.asm.Type
import org.springframework.stereotype.Component

@Component
class JavaClassNameFactory(
    private val typeFactory: JavaTypeFactory,
) : ClassNameFactory {

    override fun create(descriptorOrInternalName: String): ClassName {
        require(descriptorOrInternalName.isNotEmpty())

        val name: String
        val internalName: String
        val descriptor: String
        // A trailing semicolon marks a descriptor such as "Ljava/lang/String;". A bare internal
        // name such as "java/lang/String" takes the other branch.
        if (descriptorOrInternalName.endsWith(";")) {
            descriptor = descriptorOrInternalName
            val atype = Type.getType(descriptor)
            val type = typeFactory.create(atype)
            require(type is JavaClassType || type is JavaArrayType) { "Invalid descriptor for class-name: $descriptor" }
            internalName = atype.internalName
            name = type.name
        } else {
            internalName = descriptorOrInternalName
            // For example, "java/util/Map" gives descriptor "Ljava/util/Map;" and name
            // "java.util.Map".
            descriptor = "L$descriptorOrInternalName;"
            name = descriptorOrInternalName.replace("/", ".")
        }

        val packageName = JavaClassType.namespaceOfOrNull(descriptor)
        return ClassName(name, internalName, descriptor, packageName)
    }

    /**
     * Goes through the descriptor path, so the class-or-array check on the factory result applies
     * here too.
     */
    override fun create(type: ClassType): ClassName = create(type.java.descriptor)
}
