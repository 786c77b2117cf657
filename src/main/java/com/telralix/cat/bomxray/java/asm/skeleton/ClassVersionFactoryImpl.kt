/*
 * Splits ASM's packed class file version into major (low 16 bits) and minor (high 16 bits), e.g.
 * (3 << 16) | 45 gives 45.3.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.java.skeleton.ClassVersion
import org.springframework.stereotype.Component

@Component
class ClassVersionFactoryImpl : ClassVersionFactory {
    override fun create(version: Int) = ClassVersion(version and 0xFFFF, version ushr 16)
}
