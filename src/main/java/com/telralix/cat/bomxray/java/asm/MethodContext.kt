package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.MethodNode

/**
 * A method under analysis together with the Java types of its owner, arguments and result.
 */
data class MethodContext(
    val method: MethodNode,
    val declaringClass: JavaType,
    val parameters: List<JavaType>,
    val returns: JavaType
) {
  /**
   * Read from the access bits on every call, so it follows later changes to method.access.
   */
  val isStatic: Boolean
    get() = AccessFlag.STATIC.`is`(method.access)

  /**
   * The instruction at [index] of the method body, as ASM's analyzer numbers them.
   */
  fun getInstruction(index: Int): AbstractInsnNode = method.instructions[index]

  /**
   * Leaves out parameters and return type, which the descriptor already encodes.
   */
  override fun toString(): String = "MethodContext(${declaringClass.name}.${method.name}${method.desc})"
}
