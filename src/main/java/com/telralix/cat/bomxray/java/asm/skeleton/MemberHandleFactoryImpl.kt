/*
 * Converts an ASM handle into a FieldHandle or a MethodHandle, chosen by the handle's tag. Owner,
 * name and descriptor go through the injected factories. The qualifiers record the tag's
 * lower-case instruction name, plus "interface" when the handle targets an interface.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.ClassNameFactory
import com.telralix.cat.bomxray.skeleton.FieldHandle
import com.telralix.cat.bomxray.skeleton.MemberHandle
import com.telralix.cat.bomxray.skeleton.MethodHandle
import com.telralix.cat.bomxray.skeleton.Qualifiers
import org.objectweb.asm.Handle
import org.objectweb.asm.Opcodes
import org.springframework.stereotype.Component

@Component
class MemberHandleFactoryImpl(
    private val classNameFactory: ClassNameFactory,
    private val fieldNameFactory: FieldNameFactory,
    private val fieldDescriptorFactory: FieldDescriptorFactory,
    private val methodNameFactory: MethodNameFactory,
    private val methodDescriptorFactory: MethodDescriptorFactory,
) : MemberHandleFactory {

    /**
     * Any tag outside the nine listed fails with an error naming the handle.
     */
    override fun create(handle: Handle): MemberHandle<*, *> = when (handle.tag) {
        Opcodes.H_GETFIELD,
        Opcodes.H_GETSTATIC,
        Opcodes.H_PUTFIELD,
        Opcodes.H_PUTSTATIC,
            -> FieldHandle(
            qualifiersOf(handle),
            classNameFactory.create(handle.owner),
            fieldNameFactory.create(handle.name), fieldDescriptorFactory.create(handle.desc),
        )

        Opcodes.H_INVOKEVIRTUAL,
        Opcodes.H_INVOKESTATIC,
        Opcodes.H_INVOKESPECIAL,
        Opcodes.H_NEWINVOKESPECIAL,
        Opcodes.H_INVOKEINTERFACE,
            -> MethodHandle(
            qualifiersOf(handle),
            classNameFactory.create(handle.owner),
            methodNameFactory.create(handle.name),
            methodDescriptorFactory.create(handle.desc),
        )

        else -> error("Unsupported handle: $handle")
    }

    private fun qualifiersOf(handle: Handle): Qualifiers {
        // Insertion order keeps the instruction name first, and a capacity of 2 covers the at most
        // two tags added.
        val tags = LinkedHashSet<String>(2)
        // getValue throws for a tag missing from CODE_NAMES, but create only calls this method for
        // the nine mapped tags.
        tags += CODE_NAMES.getValue(handle.tag)
        if (handle.isInterface) tags += "interface"
        return Qualifiers.of(tags)
    }

    companion object {
        /**
         * Pairs each handle kind's tag with its qualifier word; for example, H_INVOKESTATIC gives
         * "invokestatic".
         */
        private val CODE_NAMES: Map<Int, String> = mapOf(
            Opcodes.H_GETFIELD to "getfield",
            Opcodes.H_GETSTATIC to "getstatic",
            Opcodes.H_PUTFIELD to "putfield",
            Opcodes.H_PUTSTATIC to "putstatic",
            Opcodes.H_INVOKEVIRTUAL to "invokevirtual",
            Opcodes.H_INVOKESTATIC to "invokestatic",
            Opcodes.H_INVOKESPECIAL to "invokespecial",
            Opcodes.H_NEWINVOKESPECIAL to "newinvokespecial",
            Opcodes.H_INVOKEINTERFACE to "invokeinterface",
        )
    }
}
