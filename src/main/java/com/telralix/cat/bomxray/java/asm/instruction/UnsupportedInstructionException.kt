package com.telralix.cat.bomxray.java.asm.instruction

import org.objectweb.asm.tree.AbstractInsnNode

/**
 * An instruction met where its kind of operation is not handled.
 */
class UnsupportedInstructionException(
    val kind: OperationKind,
    val instruction: AbstractInsnNode,
    description: String
) : RuntimeException("Unsupported $kind instruction: $description")
