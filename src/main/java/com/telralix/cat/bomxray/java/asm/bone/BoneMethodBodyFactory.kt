/*
 * Builds a method body from an ASM method node in two steps: the instructions factory converts the
 * method first, then the graph factory builds the returned body from those instructions.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.java.asm.instruction.InstructionsFactory
import com.telralix.cat.bomxray.java.asm.skeleton.MethodBodyFactory
import com.telralix.cat.bomxray.skeleton.MethodBody
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import org.objectweb.asm.tree.MethodNode
import org.springframework.stereotype.Component

// TODO: consider pushing through an intermediate methodRoot object
@Component
class BoneMethodBodyFactory(
    private val instructionsFactory: InstructionsFactory,
    private val boneGraphFactory: BoneGraphFactory
) : MethodBodyFactory {
    override fun create(klass: SkeletonClass, method: MethodNode): MethodBody {
        val instructions = instructionsFactory.create(klass, method)
        // The graph factory takes the instructions built above, so they must be created first.
        return boneGraphFactory.create(klass, method, instructions)
    }
}
