package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.MemberHandle
import org.objectweb.asm.Handle

/**
 * Creates a field or method handle from an ASM handle.
 */
interface MemberHandleFactory {
    /**
     * Star projections because the field or method kind is known only from the handle.
     */
    fun create(handle: Handle): MemberHandle<*, *>
}
