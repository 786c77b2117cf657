/*
 * Spring components for member names and descriptors. Names are wrapped as given. Descriptors are
 * parsed with ASM's Type, and each type they contain is converted by the injected JavaTypeFactory.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.FieldDescriptor
import com.telralix.cat.bomxray.skeleton.FieldName
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodName
import org.objectweb.asm.Type
import org.springframework.stereotype.Component

@Component
class FieldNameFactoryImpl : FieldNameFactory {
    override fun create(name: String) = FieldName(name)
}

@Component
class FieldDescriptorFactoryImpl(
    private val typeFactory: JavaTypeFactory,
) : FieldDescriptorFactory {
    /**
     * Type.getType parses the descriptor, e.g. `[I` gives an int array type, which the type
     * factory then converts.
     */
    override fun create(descriptor: String) = FieldDescriptor(typeFactory.create(Type.getType(descriptor)))
}

@Component
class MethodNameFactoryImpl : MethodNameFactory {
    override fun create(name: String) = MethodName(name)
}

@Component
class MethodDescriptorFactoryImpl(
    private val typeFactory: JavaTypeFactory,
) : MethodDescriptorFactory {
    override fun create(descriptor: String): MethodDescriptor {
        // For `(ILjava/lang/String;)V`, argumentTypes is [int, String] and returnType is void; map
        // keeps the parameter order.
        val type = Type.getMethodType(descriptor)
        return MethodDescriptor(type.argumentTypes.map { typeFactory.create(it) }, typeFactory.create(type.returnType))
    }
}
