package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.java.asm.instruction.NaryOperationFrameValue
import com.telralix.cat.bomxray.skeleton.MethodDescriptor
import com.telralix.cat.bomxray.skeleton.MethodHandle
import com.telralix.cat.bomxray.skeleton.MethodName

/**
 * One invokedynamic call site: its name and descriptor, the bootstrap method with its converted
 * static arguments, and the values passed at the call site.
 */
internal data class InvokeDynamicRequest(
    val operation: NaryOperationFrameValue,
    val name: MethodName,
    val descriptor: MethodDescriptor,
    val bootstrap: MethodHandle,
    val arguments: List<Any>,
    val values: List<BoneValue>,
)
