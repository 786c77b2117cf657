package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory
import javax.inject.Inject
import org.objectweb.asm.Type
import org.objectweb.asm.tree.MethodNode
import org.springframework.stereotype.Component

/**
 * Creates the [MethodContext] of a method of the class with the given internal name.
 */
@Component
class MethodContextFactory(@Inject private val typeFactory: JavaTypeFactory) {
  /**
   * className is an internal name such as java/lang/String. Argument and return types are parsed
   * from the method descriptor.
   */
  fun create(className: String, method: MethodNode): MethodContext =
    MethodContext(
        method,
        typeFactory.create(Type.getObjectType(className)),
        Type.getArgumentTypes(method.desc).map { typeFactory.create(it) },
        typeFactory.create(Type.getReturnType(method.desc))
    )
}
