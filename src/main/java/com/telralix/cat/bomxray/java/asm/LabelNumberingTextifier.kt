/*
 * Prints classes as text, naming each method's labels L0, L1 and so on in the order their
 * LabelNodes appear in the matching MethodNode of the given ClassNode. Nested textifiers share
 * that ClassNode, and each one's label map is filled before its method body is printed.
 */
package com.telralix.cat.bomxray.java.asm

import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.util.Textifier

class LabelNumberingTextifier(
  private val classNode: ClassNode
) : Textifier(Opcodes.ASM9) {
  override fun createTextifier(): Textifier = LabelNumberingTextifier(classNode)

  override fun visitMethod(
      access: Int,
      name: String?,
      descriptor: String?,
      signature: String?,
      exceptions: Array<out String>?
  ): Textifier {
    // The cast holds because createTextifier builds each nested textifier as a
    // LabelNumberingTextifier.
    val textifier = super.visitMethod(access, name, descriptor, signature, exceptions) as LabelNumberingTextifier
    // first throws NoSuchElementException if no method matches all four values.
    val method = classNode.methods.first {
      it.access == access &&
          it.name == name &&
          it.desc == descriptor &&
          it.signature == signature
    }
    textifier.initLabelNames(method)
    return textifier
  }

  private fun initLabelNames(method: MethodNode) {
    // A fresh map restarts numbering for each method. Each name uses the map size before
    // insertion, so three labels become L0, L1, L2.
    labelNames = mutableMapOf()
    method.instructions.filterIsInstance<LabelNode>().forEach { labelNode ->
      labelNames[labelNode.label] = "L${labelNames.size}"
    }
  }
}
