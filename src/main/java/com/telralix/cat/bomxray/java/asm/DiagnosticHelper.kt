/*
 * Turns ASM tree nodes into one-line text for error messages. Labels go through the injected
 * LabelResolver, methods become name plus descriptor, and instructions become the node's class
 * name, its opcode text from OpcodeHelper and its operands as name=value pairs. Jump and switch
 * targets are unwrapped to their Label, so they are named the same way as LabelNode entries. The
 * private buffAppend extension writes every operand group, and unsupportedInstruction throws an
 * UnsupportedInstructionException built from an instruction's description.
 */
package com.telralix.cat.bomxray.java.asm

import com.telralix.cat.bomxray.java.asm.instruction.OpcodeHelper
import com.telralix.cat.bomxray.java.asm.instruction.OperationKind
import com.telralix.cat.bomxray.java.asm.instruction.UnsupportedInstructionException
import org.objectweb.asm.Label
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.FrameNode
import org.objectweb.asm.tree.IincInsnNode
import org.objectweb.asm.tree.IntInsnNode
import org.objectweb.asm.tree.InvokeDynamicInsnNode
import org.objectweb.asm.tree.JumpInsnNode
import org.objectweb.asm.tree.LabelNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.LineNumberNode
import org.objectweb.asm.tree.LookupSwitchInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.MultiANewArrayInsnNode
import org.objectweb.asm.tree.TableSwitchInsnNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * Produces readable descriptions of labels, methods and instructions for diagnostics.
 */
open class DiagnosticHelper(
    private val labelResolver: LabelResolver
) {
  fun describe(label: Label): String = labelResolver.apply(label)

  fun describe(method: MethodNode): String = method.name + method.desc

  /**
   * Builds the text in one builder in a fixed order: class name and opening parenthesis, opcode
   * text, an operand group chosen by node type, then the closing parenthesis. Nodes matching no
   * branch, such as a plain InsnNode, get only the name and opcode, as InsnNode(<opcode text>).
   */
  fun describe(instruction: AbstractInsnNode): String {
    val buff = StringBuilder()
    buff.append(instruction.javaClass.simpleName).append('(')
    buff.append(OpcodeHelper.describe(instruction.opcode))
    when (instruction) {
      is FrameNode -> {
        // Each local and stack entry prints as its value and runtime class name, or as null. A
        // null list skips map through the safe call and prints as null.
        buff.buffAppend(
          "type", describeFrameType(instruction.type),
          "locals", instruction.local?.map { if (it != null) "$it: ${it.javaClass.name}" else "null" },
          "stack", instruction.stack?.map { if (it != null) "$it: ${it.javaClass.name}" else "null" }
        )
      }
      is LabelNode -> {
        buff.buffAppend("label", describe(instruction.label))
      }
      is LineNumberNode -> {
        buff.buffAppend("line", instruction.line)
      }
      is IincInsnNode -> {
        // IincExpander rewrites each IINC as ILOAD, a constant push, IADD or ISUB, and ISTORE. An
        // IincInsnNode reaching this point therefore throws instead of being described.
        throw IllegalStateException("Unexpected IINC instruction; IINC instructions should be replaced")
      }
      is IntInsnNode -> {
        buff.buffAppend("operand", instruction.operand)
      }
      is MultiANewArrayInsnNode -> {
        buff.buffAppend("desc", instruction.desc, "dims", instruction.dims)
      }
      is LdcInsnNode -> {
        buff.buffAppend("cst", instruction.cst)
      }
      is TypeInsnNode -> {
        buff.buffAppend("desc", instruction.desc)
      }
      is VarInsnNode -> {
        buff.buffAppend("var", instruction.`var`)
      }
      is FieldInsnNode -> {
        buff.buffAppend("owner", instruction.owner, "name", instruction.name, "desc", instruction.desc)
      }
      is MethodInsnNode -> {
        buff.buffAppend(
            "owner", instruction.owner,
            "name", instruction.name,
            "desc", instruction.desc,
            "itf", instruction.itf
        )
      }
      is InvokeDynamicInsnNode -> {
        buff.buffAppend("name", instruction.name, "desc", instruction.desc)
      }
      is JumpInsnNode -> {
        // The LabelNode is unwrapped to its Label, so the resolver gives the same name as for the
        // target's own LabelNode entry.
        buff.buffAppend("label", describe(instruction.label.label))
      }
      is TableSwitchInsnNode -> {
        // Label lists are joined with ", ", so commas inside the labels value are not pair
        // separators, as in min=0,max=1,dflt=A,labels=B, C.
        buff.buffAppend(
            "min", instruction.min,
            "max", instruction.max,
            "dflt", describe(instruction.dflt.label),
            "labels", instruction.labels.joinToString { describe(it.label) }
        )
      }
      is LookupSwitchInsnNode -> {
        // keys is appended through the list's toString, for example [1, 5].
        buff.buffAppend(
            "dflt", describe(instruction.dflt.label),
            "keys", instruction.keys,
            "labels", instruction.labels.joinToString { describe(it.label) }
        )
      }
      else -> {
      }
    }
    buff.append(')')
    return buff.toString()
  }

  fun unsupportedInstruction(kind: OperationKind, instruction: AbstractInsnNode): UnsupportedInstructionException {
    // Always throws and never returns the declared value. The exception carries the kind, the node
    // and its describe text.
    throw UnsupportedInstructionException(kind, instruction, describe(instruction))
  }

  /**
   * Maps ASM frame type constants to their names. Any other value throws, which aborts the whole
   * describe call.
   */
  private fun describeFrameType(type: Int): String = when (type) {
    Opcodes.F_NEW -> "NEW"
    Opcodes.F_FULL -> "FULL"
    Opcodes.F_APPEND -> "APPEND"
    Opcodes.F_CHOP -> "CHOP"
    Opcodes.F_SAME -> "SAME"
    Opcodes.F_SAME1 -> "SAME1"
    else -> throw IllegalStateException("Unknown frame type: $type")
  }

  /**
   * Arguments must alternate name and value. A leading comma separates the group from the opcode
   * text, and commas go only between pairs, so buffAppend("desc", "I", "dims", 2) writes
   * ,desc=I,dims=2. Values go through append(Any?), so null is written as the text null.
   */
  private fun StringBuilder.buffAppend(vararg pairs: Any?) {
    append(',')
    var i = 0
    while (i < pairs.size) {
      append(pairs[i++]).append('=').append(pairs[i++])
      if (i < pairs.size) {
        append(',')
      }
    }
  }
}
