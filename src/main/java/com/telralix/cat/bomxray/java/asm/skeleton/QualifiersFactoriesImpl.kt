/*
 * Turns an access flag bitmask into modifier words by testing each bit against a per-element
 * table. The class, field and method factories differ only in which table they use, and the method
 * factory also adds "default" for interface methods. Words come out in table order, not bit order,
 * and Qualifiers drops duplicates and compares them as a set.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.ClassKinds
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Opcodes
import org.springframework.stereotype.Component

/**
 * Every table starts with these, so visibility words always come first.
 */
private val VISIBILITY = listOf(
    Opcodes.ACC_PUBLIC to "public",
    Opcodes.ACC_PROTECTED to "protected",
    Opcodes.ACC_PRIVATE to "private",
)

private val CLASS_FLAGS = VISIBILITY + listOf(
    Opcodes.ACC_STATIC to "static",
    Opcodes.ACC_FINAL to "final",
    Opcodes.ACC_ABSTRACT to "abstract",
    Opcodes.ACC_SYNTHETIC to "synthetic",
    Opcodes.ACC_DEPRECATED to "deprecated",
)

/**
 * Separate tables are needed because bits are reused: ACC_VOLATILE is the same bit as ACC_BRIDGE,
 * and ACC_TRANSIENT is the same bit as ACC_VARARGS. A field must therefore not be read with the
 * method table.
 */
private val FIELD_FLAGS = VISIBILITY + listOf(
    Opcodes.ACC_STATIC to "static",
    Opcodes.ACC_FINAL to "final",
    Opcodes.ACC_VOLATILE to "volatile",
    Opcodes.ACC_TRANSIENT to "transient",
    Opcodes.ACC_ENUM to "enum",
    Opcodes.ACC_SYNTHETIC to "synthetic",
    Opcodes.ACC_DEPRECATED to "deprecated",
)

private val METHOD_FLAGS = VISIBILITY + listOf(
    Opcodes.ACC_STATIC to "static",
    Opcodes.ACC_FINAL to "final",
    Opcodes.ACC_SYNCHRONIZED to "synchronized",
    Opcodes.ACC_BRIDGE to "bridge",
    Opcodes.ACC_VARARGS to "varargs",
    Opcodes.ACC_NATIVE to "native",
    Opcodes.ACC_ABSTRACT to "abstract",
    Opcodes.ACC_STRICT to "strict",
    Opcodes.ACC_SYNTHETIC to "synthetic",
    Opcodes.ACC_DEPRECATED to "deprecated",
)

/**
 * E.g. access 0x0009 (public, static) yields [public, static]. Access 0 yields an empty list,
 * which Qualifiers.of maps to the shared empty instance.
 */
private fun words(flags: List<Pair<Int, String>>, access: Int) =
    flags.filter { (flag, _) -> access and flag != 0 }.map { it.second }

@Component
class ClassQualifiersFactoryImpl : ClassQualifiersFactory {
    override fun create(access: Int): Qualifiers = Qualifiers.of(words(CLASS_FLAGS, access))
}

@Component
class FieldQualifiersFactoryImpl : FieldQualifiersFactory {
    override fun create(access: Int): Qualifiers = Qualifiers.of(words(FIELD_FLAGS, access))
}

@Component
class MethodQualifiersFactoryImpl : MethodQualifiersFactory {
    /**
     * A method of an interface (or annotation) with code that is neither static nor private is a
     * default method, and gets the word "default".
     */
    override fun create(kind: ClassKind, access: Int): Qualifiers {
        val words = words(METHOD_FLAGS, access).toMutableList()
        // Annotation types count as interfaces here.
        val inInterface = kind == ClassKinds.INTERFACE_KIND || kind == ClassKinds.ANNOTATION_KIND
        // The check is that none of the abstract, static or private bits is set. E.g. public
        // 0x0001 in an interface gives "public default", while public abstract 0x0401 does not.
        if (inInterface && access and (Opcodes.ACC_ABSTRACT or Opcodes.ACC_STATIC or Opcodes.ACC_PRIVATE) == 0) {
            words += "default"
        }
        return Qualifiers.of(words)
    }
}
